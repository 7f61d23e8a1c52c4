// lib_larkcore: the native encoders and parsers of com.evvirex.larkcore.ProtoWrap, on the messages
// of larkcore.proto. Encoders wrap their message in ToServerMessage and return the length written
// (-1 when it does not fit); parsers read a ToClientMessage and give null / -1 / MSG_NOT_SET (0)
// for a foreign magic, a short or garbage buffer, or another message type.
#include <jni.h>

#include "jni_common.h"
#include "larkcore.pb.h"

using namespace jni_common;

#define PW(name) Java_com_evvirex_larkcore_ProtoWrap_##name
#define PW_CLASS "com/evvirex/larkcore/ProtoWrap$"

namespace {

void SetVersion(larkcore::Version* v, jint major, jint minor, jint revise, jint build) {
  v->set_major(major);
  v->set_minor(minor);
  v->set_revise(revise);
  v->set_build(build);
}

void SetEyeFov(JNIEnv* env, jobject fov, larkcore::EyeFov* out) {
  out->set_left(GetF(env, fov, "left"));
  out->set_right(GetF(env, fov, "right"));
  out->set_up(GetF(env, fov, "up"));
  out->set_down(GetF(env, fov, "down"));
}

// Value of one of ProtoWrap's enums (its public int field "value"); null gives 0.
jint EnumValue(JNIEnv* env, jobject e) {
  return e == nullptr ? 0 : GetI(env, e, "value");
}

jobject NewOfferAnswer(JNIEnv* env, bool share, const larkcore::WebrtcOfferAnswer& m) {
  jstring type = ToJava(env, m.type());
  jstring sdp = ToJava(env, m.sdp());
  return NewJava(env, PW_CLASS "WebrtcOfferAnswer", "(ZLjava/lang/String;Ljava/lang/String;I)V",
                 {JZ(share), JL(type), JL(sdp), JI(m.index())});
}

jobject NewIceCandidate(JNIEnv* env, bool share, const larkcore::WebrtcIceCandidate& m) {
  jstring mid = ToJava(env, m.sdp_mid());
  jstring cand = ToJava(env, m.candidate());
  jstring user = ToJava(env, m.username());
  return NewJava(env, PW_CLASS "WebrtcIceCandidate",
                 "(ZLjava/lang/String;ILjava/lang/String;Ljava/lang/String;I)V",
                 {JZ(share), JL(mid), JI(m.sdp_mline_index()), JL(cand), JL(user), JI(m.index())});
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL PW(nativeToClientMessageType)(JNIEnv* env, jclass, jbyteArray buffer,
                                                     jint length) {
  JNI_GUARD(env, 0, {
    larkcore::ToClientMessage msg;
    if (ParseBuffer(env, buffer, length, &msg)) return static_cast<jint>(msg.msg_case());
  })
}

JNIEXPORT jobject JNICALL PW(00024VersionCheckResponse_nativeParse)(JNIEnv* env, jclass,
                                                                    jbyteArray buffer,
                                                                    jint length) {
  JNI_GUARD(env, nullptr, {
    larkcore::ToClientMessage msg;
    if (ParseBuffer(env, buffer, length, &msg) && msg.has_version_check_response()) {
      const larkcore::VersionCheckResponse& r = msg.version_check_response();
      const larkcore::Version& s = r.server_version();
      const larkcore::Version& c = r.client_version();
      return NewJava(env, PW_CLASS "VersionCheckResponse", "(ZIIIIIIII)V",
                     {JZ(r.response()), JI(s.major()), JI(s.minor()), JI(s.revise()),
                      JI(s.build()), JI(c.major()), JI(c.minor()), JI(c.revise()), JI(c.build())});
    }
  })
}

JNIEXPORT jint JNICALL PW(00024VersionCheck_nativeAssignByteArray)(JNIEnv* env, jobject,
                                                                   jbyteArray buffer, jint major,
                                                                   jint minor, jint revise,
                                                                   jint build) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    SetVersion(msg.mutable_version_check()->mutable_version(), major, minor, revise, build);
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jint JNICALL PW(00024TaskRequest_nativeAssignByteArray)(JNIEnv* env, jobject,
                                                                  jbyteArray buffer,
                                                                  jstring taskid, jint type,
                                                                  jstring nickname) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::TaskRequest* r = msg.mutable_task_request();
    r->set_taskid(ToUtf8(env, taskid));
    r->set_type(static_cast<larkcore::TaskRequest_Type>(type));
    r->set_nickname(ToUtf8(env, nickname));
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jobject JNICALL PW(00024TaskResponse_nativeParse)(JNIEnv* env, jclass,
                                                            jbyteArray buffer, jint length) {
  JNI_GUARD(env, nullptr, {
    larkcore::ToClientMessage msg;
    if (ParseBuffer(env, buffer, length, &msg) && msg.has_task_response()) {
      const larkcore::TaskResponse& r = msg.task_response();
      return NewJava(env, PW_CLASS "TaskResponse", "(II)V",
                     {JI(static_cast<jint>(r.type())), JI(r.uid())});
    }
  })
}

// Fills rtcConfiguration (hasConfig, type, one new IceServer per server) and returns the type.
JNIEXPORT jint JNICALL PW(00024StartStreamResponse_nativeParse)(JNIEnv* env, jclass,
                                                                jbyteArray buffer, jint length,
                                                                jobject rtcConfiguration,
                                                                jobject) {
  JNI_GUARD(env, -1, {
    larkcore::ToClientMessage msg;
    if (!ParseBuffer(env, buffer, length, &msg) || !msg.has_start_stream_response()) return -1;
    const larkcore::StartStreamResponse& r = msg.start_stream_response();
    if (rtcConfiguration != nullptr && r.has_rtc_configuration()) {
      const larkcore::RTCConfiguration& conf = r.rtc_configuration();
      SetZ(env, rtcConfiguration, "hasConfig", true);
      SetI(env, rtcConfiguration, "type", conf.type());
      jobject list = GetO(env, rtcConfiguration, "servers", "Ljava/util/ArrayList;");
      if (list == nullptr) return -1;
      jclass listClass = env->GetObjectClass(list);
      jmethodID add = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
      if (add == nullptr) {
        env->ExceptionClear();
        return -1;
      }
      for (const larkcore::IceServer& s : conf.servers()) {
        jobject server = NewJava(env, PW_CLASS "IceServer", "()V", {});
        if (server == nullptr) return -1;
        SetS(env, server, "uri", s.uri());
        SetS(env, server, "username", s.username());
        SetS(env, server, "password", s.password());
        env->CallBooleanMethod(list, add, server);
        if (env->ExceptionCheck()) {
          env->ExceptionClear();
          return -1;
        }
        env->DeleteLocalRef(server);
      }
    }
    return static_cast<jint>(r.type());
  })
}

JNIEXPORT jint JNICALL PW(00024StartStreamRequest_nativeAssignByteArray)(JNIEnv* env, jobject,
                                                                         jbyteArray buffer,
                                                                         jint width, jint height,
                                                                         jint fps,
                                                                         jint bitrate_kbps) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::StartStreamRequest* r = msg.mutable_start_stream();
    r->set_width(width);
    r->set_height(height);
    r->set_fps(fps);
    r->set_bitrate_kbps(bitrate_kbps);
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jint JNICALL PW(00024WebrtcIceCandidate_nativeAssignByteArray)(
    JNIEnv* env, jobject, jbyteArray buffer, jboolean clientShare, jstring sdpmid,
    jint sdpMlineindex, jstring candidate, jstring username, jint index) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::WebrtcIceCandidate* c = clientShare ? msg.mutable_client_media_icecandidate()
                                                  : msg.mutable_webrtc_icecandidate();
    c->set_sdp_mid(ToUtf8(env, sdpmid));
    c->set_sdp_mline_index(sdpMlineindex);
    c->set_candidate(ToUtf8(env, candidate));
    c->set_username(ToUtf8(env, username));
    c->set_index(index);
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jobject JNICALL PW(00024WebrtcIceCandidate_nativeParse)(JNIEnv* env, jclass,
                                                                  jbyteArray buffer,
                                                                  jint length) {
  JNI_GUARD(env, nullptr, {
    larkcore::ToClientMessage msg;
    if (!ParseBuffer(env, buffer, length, &msg)) return nullptr;
    if (msg.has_webrtc_icecandidate()) return NewIceCandidate(env, false, msg.webrtc_icecandidate());
    if (msg.has_client_media_icecandidate()) {
      return NewIceCandidate(env, true, msg.client_media_icecandidate());
    }
  })
}

JNIEXPORT jint JNICALL PW(00024WebrtcOfferAnswer_nativeAssignByteArray)(
    JNIEnv* env, jobject, jbyteArray buffer, jboolean clientShare, jstring type, jstring sdp,
    jint index) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::WebrtcOfferAnswer* a = clientShare ? msg.mutable_client_media_offeranswer()
                                                 : msg.mutable_webrtc_offer_answer();
    a->set_type(ToUtf8(env, type));
    a->set_sdp(ToUtf8(env, sdp));
    a->set_index(index);
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jobject JNICALL PW(00024WebrtcOfferAnswer_nativeParse)(JNIEnv* env, jclass,
                                                                 jbyteArray buffer,
                                                                 jint length) {
  JNI_GUARD(env, nullptr, {
    larkcore::ToClientMessage msg;
    if (!ParseBuffer(env, buffer, length, &msg)) return nullptr;
    if (msg.has_webrtc_offer_answer()) return NewOfferAnswer(env, false, msg.webrtc_offer_answer());
    if (msg.has_client_media_offeranswer()) {
      return NewOfferAnswer(env, true, msg.client_media_offeranswer());
    }
  })
}

JNIEXPORT jint JNICALL PW(00024AppProcessControl_nativeAssignByteArray)(JNIEnv* env, jobject,
                                                                        jbyteArray buffer,
                                                                        jint type) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    msg.mutable_app_process_control()->set_type(static_cast<larkcore::AppProcessControl_Type>(type));
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jint JNICALL PW(00024VrMonitorRequest_nativeAssignByteArray)(
    JNIEnv* env, jobject, jbyteArray buffer, jstring taskId, jint width, jint height, jint fps,
    jint bitrate_kbps) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::VrMonitorRequest* r = msg.mutable_vr_monitor();
    r->set_taskid(ToUtf8(env, taskId));
    r->set_width(width);
    r->set_height(height);
    r->set_fps(fps);
    r->set_bitrate_kbps(bitrate_kbps);
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jint JNICALL PW(00024VrMonitorResponse_nativeParse)(JNIEnv* env, jclass,
                                                              jbyteArray buffer, jint length) {
  JNI_GUARD(env, -1, {
    larkcore::ToClientMessage msg;
    if (ParseBuffer(env, buffer, length, &msg) && msg.has_vr_monitor_response()) {
      return static_cast<jint>(msg.vr_monitor_response().type());
    }
  })
}

JNIEXPORT jint JNICALL PW(00024StartVrStreamRequest_nativeAssignByteArray)(
    JNIEnv* env, jobject, jbyteArray buffer, jint width, jint height, jint fps, jint bitrate_kbps,
    jfloat ipd, jfloat room_set, jobject fovLeft, jobject fovRight, jboolean has_touchcontroller,
    jboolean use_kcp, jboolean use_h265) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::StartVrStreamRequest* r = msg.mutable_start_vrstream();
    r->set_width(width);
    r->set_height(height);
    r->set_fps(fps);
    r->set_bitrate_kbps(bitrate_kbps);
    r->set_ipd(ipd);
    r->set_room_set(room_set);
    if (fovLeft != nullptr) SetEyeFov(env, fovLeft, r->mutable_fov_left());
    if (fovRight != nullptr) SetEyeFov(env, fovRight, r->mutable_fov_right());
    r->set_has_touchcontroller(has_touchcontroller);
    r->set_use_kcp(use_kcp);
    r->set_use_h265(use_h265);
    return WriteBuffer(env, buffer, &msg);
  })
}

JNIEXPORT jobject JNICALL PW(00024StartVrStreamResponse_nativeParse)(JNIEnv* env, jclass,
                                                                     jbyteArray buffer,
                                                                     jint length) {
  JNI_GUARD(env, nullptr, {
    larkcore::ToClientMessage msg;
    if (ParseBuffer(env, buffer, length, &msg) && msg.has_start_vrstream_response()) {
      const larkcore::StartVrStreamResponse& r = msg.start_vrstream_response();
      return NewJava(env, PW_CLASS "StartVrStreamResponse", "(II)V",
                     {JI(static_cast<jint>(r.type())), JI(r.port())});
    }
  })
}

JNIEXPORT jint JNICALL PW(00024StartNewVrStreamRequest_nativeAssignByteArray)(
    JNIEnv* env, jobject, jbyteArray buffer, jobject videoDesc, jobject hcd) {
  JNI_GUARD(env, -1, {
    larkcore::ToServerMessage msg;
    larkcore::StartNewVrStreamRequest* r = msg.mutable_start_new_vrstream();
    if (videoDesc != nullptr) {
      larkcore::VideoDesc* v = r->mutable_video_desc();
      v->set_eye_resolution_width(GetI(env, videoDesc, "eye_resolution_width"));
      v->set_eye_resolution_height(GetI(env, videoDesc, "eye_resolution_height"));
      v->set_fps(GetI(env, videoDesc, "fps"));
      v->set_encode_bitrate_mbs(GetI(env, videoDesc, "encode_bitrate_mbs"));
      v->set_codec(GetI(env, videoDesc, "codec"));
      v->set_target_eye_resolution_width(GetI(env, videoDesc, "target_eye_resolution_width"));
      v->set_target_eye_resolution_height(GetI(env, videoDesc, "target_eye_resolution_height"));
      v->set_seconds_from_vsync_to_photons(GetF(env, videoDesc, "seconds_from_vsync_to_photons"));
      v->set_use_10bit_encoder(GetZ(env, videoDesc, "use10bitEncoder"));
      jobject fr = GetO(env, videoDesc, "foveatedRendering", "L" PW_CLASS "FoveatedRendering;");
      if (fr != nullptr) {
        larkcore::FoveatedRendering* f = v->mutable_foveated_rendering();
        f->set_enable_foveate_rendering(GetZ(env, fr, "enableFoveateRendering"));
        f->set_foveation_strength(GetF(env, fr, "foveationStrength"));
        f->set_foveation_shape(GetF(env, fr, "foveationShape"));
        f->set_foveation_vertical_offset(GetF(env, fr, "foveationVerticalOffset"));
      }
      jobject cc = GetO(env, videoDesc, "colorCorrention", "L" PW_CLASS "ColorCorrention;");
      if (cc != nullptr) {
        larkcore::ColorCorrection* c = v->mutable_color_correction();
        c->set_enable_color_correction(GetZ(env, cc, "enableColorCorrection"));
        c->set_brightness(GetF(env, cc, "brightness"));
        c->set_contrast(GetF(env, cc, "contrast"));
        c->set_saturation(GetF(env, cc, "saturation"));
        c->set_gamma(GetF(env, cc, "gamma"));
        c->set_sharpening(GetF(env, cc, "sharpening"));
      }
      v->set_stream(static_cast<larkcore::StreamType>(
          EnumValue(env, GetO(env, videoDesc, "stream", "L" PW_CLASS "StreamType;"))));
    }
    if (hcd != nullptr) {
      larkcore::HeadSetControllerDesc* h = r->mutable_headset_controller();
      h->set_type(static_cast<larkcore::HeadSetType>(
          EnumValue(env, GetO(env, hcd, "type", "L" PW_CLASS "HeadSetType;"))));
      h->set_force_3dof(GetZ(env, hcd, "forece3dof"));
      h->set_controller_pose_time_offset(GetF(env, hcd, "controllerposeTimeOffset"));
      h->set_haptics_intensity(GetF(env, hcd, "hapticsIntensity"));
    }
    return WriteBuffer(env, buffer, &msg);
  })
}

}  // extern "C"
