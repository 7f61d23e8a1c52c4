// lib_sr: the native encoders of com.evvirex.lib_sr.input.ClientInput (and the outgoing
// AppNotification.AppDataChannelMessage), wrapped in lib_sr.ClientInput, and the parsers of
// AppNotification, which read a lib_sr.AppNotification. Encoders return the length written (-1 when
// it does not fit); a foreign magic, a short or garbage buffer, or another notification gives
// null / UNKOWN (0).
#include <jni.h>

#include <string>

#include "jni_common.h"
#include "lib_sr.pb.h"

using namespace jni_common;

#define CI(cls) Java_com_evvirex_lib_1sr_input_ClientInput_00024##cls##_nativeAssignByteArray
#define AN(name) Java_com_evvirex_lib_1sr_input_AppNotification_##name
#define AN_CLASS "com/evvirex/lib_sr/input/AppNotification$"

namespace {

// Encodes one ClientInput whose oneof case fill() sets.
template <class F>
jint Encode(JNIEnv* env, jbyteArray buffer, F fill) {
  lib_sr::ClientInput msg;
  fill(&msg);
  return WriteBuffer(env, buffer, &msg);
}

void SetTouch(lib_sr::TouchPoint* t, jint px, jint py, jlong timestamp, jint id) {
  t->set_px(px);
  t->set_py(py);
  t->set_timestamp(timestamp);
  t->set_id(id);
}

bool ParseNotification(JNIEnv* env, jbyteArray buffer, jint length, lib_sr::AppNotification* msg) {
  return ParseBuffer(env, buffer, length, msg);
}

// (int voice_id, String text) classes: AiVoiceRealTimeParseResult, AiVoiceResult, AivoiceError;
// also (int, String) Rtmp_State / Rtmp_Error.
jobject NewIntString(JNIEnv* env, const char* cls, jint v, const std::string& text) {
  jstring s = ToJava(env, text);
  return NewJava(env, cls, "(ILjava/lang/String;)V", {JI(v), JL(s)});
}

}  // namespace

extern "C" {

// ---------------- ClientInput encoders ----------------

JNIEXPORT jint JNICALL CI(ClientStatics)(JNIEnv* env, jobject, jbyteArray buffer,
                                         jfloat bytesReceivedInSecond, jfloat rtt,
                                         jfloat packageLostInSecond, jfloat decodeDelay,
                                         jfloat totalProcessDelay) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::ClientStatics* s = m->mutable_client_statics();
    s->set_bytes_received_in_second(bytesReceivedInSecond);
    s->set_rtt(rtt);
    s->set_package_lost_in_second(packageLostInSecond);
    s->set_decode_delay(decodeDelay);
    s->set_total_process_delay(totalProcessDelay);
  });)
}

JNIEXPORT jint JNICALL CI(VideoReconfigure)(JNIEnv* env, jobject, jbyteArray buffer,
                                            jint bitrate) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_video_reconfigure()->set_bitrate(bitrate);
  });)
}

JNIEXPORT jint JNICALL CI(RtmpStop)(JNIEnv* env, jobject, jbyteArray buffer, jboolean flag) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_rtmp_stop()->set_flag(flag);
  });)
}

JNIEXPORT jint JNICALL CI(RtmpStart)(JNIEnv* env, jobject, jbyteArray buffer, jint width,
                                     jint height, jint framerate, jint bitrate, jstring path,
                                     jstring key, jboolean reconnect, jint reconnect_retries,
                                     jboolean voice) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::RtmpStart* r = m->mutable_rtmp_start();
    r->set_width(width);
    r->set_height(height);
    r->set_framerate(framerate);
    r->set_bitrate(bitrate);
    r->set_path(ToUtf8(env, path));
    r->set_key(ToUtf8(env, key));
    r->set_reconnect(reconnect);
    r->set_reconnect_retries(reconnect_retries);
    r->set_voice(voice);
  });)
}

JNIEXPORT jint JNICALL CI(AiVoiceText)(JNIEnv* env, jobject, jbyteArray buffer, jint voice_id,
                                       jstring text) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_ai_voice_text()->set_voice_id(voice_id);
    m->mutable_ai_voice_text()->set_text(ToUtf8(env, text));
  });)
}

JNIEXPORT jint JNICALL CI(AiVoiceStreamReset)(JNIEnv* env, jobject, jbyteArray buffer,
                                              jint voice_id) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_ai_voice_stream_reset()->set_voice_id(voice_id);
  });)
}

JNIEXPORT jint JNICALL CI(AiVoiceStreamStop)(JNIEnv* env, jobject, jbyteArray buffer,
                                             jint voice_id) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_ai_voice_stream_stop()->set_voice_id(voice_id);
  });)
}

JNIEXPORT jint JNICALL CI(AiVoiceStreamStart)(JNIEnv* env, jobject, jbyteArray buffer,
                                              jint voice_id) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_ai_voice_stream_start()->set_voice_id(voice_id);
  });)
}

JNIEXPORT jint JNICALL CI(AiVoiceStreamSlice)(JNIEnv* env, jobject, jbyteArray buffer,
                                              jint voice_id, jint slice_id, jbyteArray audio,
                                              jint length) {
  JNI_GUARD(env, -1, {
    std::string bytes;
    if (!CopyBytes(env, audio, length, &bytes)) return -1;
    return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
      lib_sr::AiVoiceStreamSlice* s = m->mutable_ai_voice_stream_slice();
      s->set_voice_id(voice_id);
      s->set_slice_id(slice_id);
      s->set_audio(bytes);
    });
  })
}

JNIEXPORT jint JNICALL CI(TouchMove)(JNIEnv* env, jobject, jbyteArray buffer, jint px, jint py,
                                     jlong timestamp, jint id) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    SetTouch(m->mutable_touch_move(), px, py, timestamp, id);
  });)
}

JNIEXPORT jint JNICALL CI(TouchDown)(JNIEnv* env, jobject, jbyteArray buffer, jint px, jint py,
                                     jlong timestamp, jint id) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    SetTouch(m->mutable_touch_down(), px, py, timestamp, id);
  });)
}

JNIEXPORT jint JNICALL CI(TouchUp)(JNIEnv* env, jobject, jbyteArray buffer, jint px, jint py,
                                   jlong timestamp, jint id) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    SetTouch(m->mutable_touch_up(), px, py, timestamp, id);
  });)
}

JNIEXPORT jint JNICALL CI(GamepadInputTriger)(JNIEnv* env, jobject, jbyteArray buffer,
                                              jint userIndex, jboolean isLeft, jint value) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::GamepadInputTrigger* t = m->mutable_gamepad_trigger();
    t->set_user_index(userIndex);
    t->set_is_left(isLeft);
    t->set_value(value);
  });)
}

JNIEXPORT jint JNICALL CI(GamepadInputJoyStickStates)(JNIEnv* env, jobject, jbyteArray buffer,
                                                      jint userIndex, jint thumbLX, jint thumbLY,
                                                      jint thumbRX, jint thumbRY) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::GamepadInputJoyStickStates* j = m->mutable_gamepad_joystick_states();
    j->set_user_index(userIndex);
    j->set_thumb_lx(thumbLX);
    j->set_thumb_ly(thumbLY);
    j->set_thumb_rx(thumbRX);
    j->set_thumb_ry(thumbRY);
  });)
}

JNIEXPORT jint JNICALL CI(GamepadInputButtonUp)(JNIEnv* env, jobject, jbyteArray buffer,
                                                jint userIndex, jint button) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_gamepad_button_up()->set_user_index(userIndex);
    m->mutable_gamepad_button_up()->set_button(button);
  });)
}

JNIEXPORT jint JNICALL CI(GamepadInputButtonDown)(JNIEnv* env, jobject, jbyteArray buffer,
                                                  jint userIndex, jint button,
                                                  jboolean isRepeat) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::GamepadInputButtonDown* b = m->mutable_gamepad_button_down();
    b->set_user_index(userIndex);
    b->set_button(button);
    b->set_is_repeat(isRepeat);
  });)
}

JNIEXPORT jint JNICALL CI(TextInput)(JNIEnv* env, jobject, jbyteArray buffer, jstring content) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_text_input()->set_content(ToUtf8(env, content));
  });)
}

JNIEXPORT jint JNICALL CI(RequestController)(JNIEnv* env, jobject, jbyteArray buffer,
                                             jboolean enable) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_request_controller()->set_enable(enable);
  });)
}

JNIEXPORT jint JNICALL CI(DispatchController)(JNIEnv* env, jobject, jbyteArray buffer,
                                              jint userId) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_dispatch_controller()->set_user_id(userId);
  });)
}

JNIEXPORT jint JNICALL CI(ClientLeave)(JNIEnv* env, jobject, jbyteArray buffer) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_client_leave();
  });)
}

JNIEXPORT jint JNICALL CI(ClientEnter)(JNIEnv* env, jobject, jbyteArray buffer,
                                       jboolean capsLockState) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_client_enter()->set_caps_lock_state(capsLockState);
  });)
}

JNIEXPORT jint JNICALL CI(MouseWheel)(JNIEnv* env, jobject, jbyteArray buffer, jint poseX,
                                      jint poseY, jint delata) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::MouseWheel* w = m->mutable_mouse_wheel();
    w->set_pose_x(poseX);
    w->set_pose_y(poseY);
    w->set_delta(delata);
  });)
}

JNIEXPORT jint JNICALL CI(MouseUp)(JNIEnv* env, jobject, jbyteArray buffer, jint poseX,
                                   jint poseY, jint mouseKey) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::MouseUp* u = m->mutable_mouse_up();
    u->set_pose_x(poseX);
    u->set_pose_y(poseY);
    u->set_mouse_key(static_cast<lib_sr::MouseKey>(mouseKey));
  });)
}

JNIEXPORT jint JNICALL CI(MouseDown)(JNIEnv* env, jobject, jbyteArray buffer, jint poseX,
                                     jint poseY, jint mouseKey) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::MouseDown* d = m->mutable_mouse_down();
    d->set_pose_x(poseX);
    d->set_pose_y(poseY);
    d->set_mouse_key(static_cast<lib_sr::MouseKey>(mouseKey));
  });)
}

JNIEXPORT jint JNICALL CI(MouseMove)(JNIEnv* env, jobject, jbyteArray buffer, jint poseX,
                                     jint poseY, jint deltaX, jint deltaY) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    lib_sr::MouseMove* v = m->mutable_mouse_move();
    v->set_pose_x(poseX);
    v->set_pose_y(poseY);
    v->set_delta_x(deltaX);
    v->set_delta_y(deltaY);
  });)
}

JNIEXPORT jint JNICALL CI(KeyUp)(JNIEnv* env, jobject, jbyteArray buffer, jint vkey) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_key_up()->set_vkey(vkey);
  });)
}

JNIEXPORT jint JNICALL CI(KeyDown)(JNIEnv* env, jobject, jbyteArray buffer, jint vkey,
                                   jboolean isRepeat) {
  JNI_GUARD(env, -1, return Encode(env, buffer, [&](lib_sr::ClientInput* m) {
    m->mutable_key_down()->set_vkey(vkey);
    m->mutable_key_down()->set_is_repeat(isRepeat);
  });)
}

// Outgoing app data-channel message: rides in ClientInput like the other client messages.
JNIEXPORT jint JNICALL AN(00024AppDataChannelMessage_nativeAssignByteArray)(
    JNIEnv* env, jobject, jbyteArray output, jboolean isBinaryMsg, jbyteArray data, jint len) {
  JNI_GUARD(env, -1, {
    std::string bytes;
    if (!CopyBytes(env, data, len, &bytes)) return -1;
    return Encode(env, output, [&](lib_sr::ClientInput* m) {
      m->mutable_app_data_channel_message()->set_is_binary_msg(isBinaryMsg);
      m->mutable_app_data_channel_message()->set_data(bytes);
    });
  })
}

// ---------------- AppNotification parsers ----------------

JNIEXPORT jint JNICALL AN(nativeGetNotificationType)(JNIEnv* env, jclass, jbyteArray byteArray,
                                                     jint length) {
  JNI_GUARD(env, 0, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, length, &msg)) {
      return static_cast<jint>(msg.notification_case());
    }
  })
}

// Appends one PlayerDesc per player; a failed parse throws IllegalArgumentException, which
// parsePlayerList turns into null.
JNIEXPORT void JNICALL AN(nativeParsePlayerList)(JNIEnv* env, jclass, jbyteArray byteArray,
                                                 jint length, jobject list) {
  bool ok = false;
  try {
    lib_sr::AppNotification msg;
    if (list != nullptr && ParseNotification(env, byteArray, length, &msg) &&
        msg.has_update_players()) {
      jclass listClass = env->GetObjectClass(list);
      jmethodID add = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
      env->DeleteLocalRef(listClass);
      ok = add != nullptr;
      for (const lib_sr::PlayerDesc& p : msg.update_players().players()) {
        if (!ok) break;
        jstring name = ToJava(env, p.nick_name());
        jobject desc = NewJava(env, AN_CLASS "PlayerDesc", "(ILjava/lang/String;ZZ)V",
                               {JI(p.id()), JL(name), JZ(p.task_owner()), JZ(p.controller())});
        ok = desc != nullptr;
        if (ok) env->CallBooleanMethod(list, add, desc);
        ok = ok && !env->ExceptionCheck();
        env->DeleteLocalRef(desc);
        env->DeleteLocalRef(name);
      }
    }
  } catch (...) {
    ok = false;
  }
  if (env->ExceptionCheck()) env->ExceptionClear();
  if (!ok) {
    jclass ex = env->FindClass("java/lang/IllegalArgumentException");
    if (ex != nullptr) env->ThrowNew(ex, "not a player list notification");
  }
}

JNIEXPORT jobject JNICALL AN(nativeParseAppResize)(JNIEnv* env, jclass, jbyteArray byteArray,
                                                   jint length) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, length, &msg) && msg.has_app_resize()) {
      return NewJava(env, AN_CLASS "AppResize", "(II)V",
                     {JI(msg.app_resize().width()), JI(msg.app_resize().height())});
    }
  })
}

JNIEXPORT jobject JNICALL AN(nativeParseAppMouseMode)(JNIEnv* env, jclass, jbyteArray byteArray,
                                                      jint length) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, length, &msg) && msg.has_mouse_mode()) {
      const lib_sr::AppMouseMode& m = msg.mouse_mode();
      if (!m.has_mouse_lock_rect()) {
        return NewJava(env, AN_CLASS "AppMouseMode", "(ZZZL" AN_CLASS "MouseLockRect;)V",
                       {JZ(m.mouse_show()), JZ(m.mouse_lock()), JZ(m.mouse_relative()),
                        JL(nullptr)});
      }
      const lib_sr::MouseLockRect& r = m.mouse_lock_rect();
      return NewJava(env, AN_CLASS "AppMouseMode", "(ZZZIIII)V",
                     {JZ(m.mouse_show()), JZ(m.mouse_lock()), JZ(m.mouse_relative()),
                      JI(r.top()), JI(r.left()), JI(r.right()), JI(r.bottom())});
    }
  })
}

JNIEXPORT jobject JNICALL AN(nativeParseAppRequestInput)(JNIEnv* env, jclass,
                                                         jbyteArray byteArray, jint length) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, length, &msg) && msg.has_app_request_input()) {
      return NewJava(env, AN_CLASS "AppRequestInput", "(Z)V",
                     {JZ(msg.app_request_input().input_method_enable())});
    }
  })
}

JNIEXPORT jobject JNICALL AN(nativeParseAppDataChannelState)(JNIEnv* env, jclass,
                                                             jbyteArray byteArray, jint length) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, length, &msg) && msg.has_datachannel_state()) {
      return NewJava(env, AN_CLASS "AppDataChannelState", "(Z)V",
                     {JZ(msg.datachannel_state().is_open())});
    }
  })
}

JNIEXPORT jobject JNICALL AN(nativeParseAppDataChannelMessage)(JNIEnv* env, jclass,
                                                               jbyteArray byteArray,
                                                               jint length) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, length, &msg) && msg.has_app_data_channel_message()) {
      const lib_sr::AppDataChannelMessage& m = msg.app_data_channel_message();
      jbyteArray data = ToJavaBytes(env, m.data());
      if (data == nullptr) return nullptr;
      return NewJava(env, AN_CLASS "AppDataChannelMessage", "(Z[B)V",
                     {JZ(m.is_binary_msg()), JL(data)});
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024SyncCursorStyle_nativeParse)(JNIEnv* env, jclass,
                                                               jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_cursor_style()) {
      const lib_sr::SyncCursorStyle& c = msg.cursor_style();
      jstring custom = ToJava(env, c.custom_base64());
      return NewJava(env, AN_CLASS "SyncCursorStyle", "(IIIIILjava/lang/String;)V",
                     {JI(c.type()), JI(c.hot_x()), JI(c.hot_y()), JI(c.width()), JI(c.height()),
                      JL(custom)});
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024AiVoiceRealTimeParseResult_nativeParse)(JNIEnv* env, jclass,
                                                                          jbyteArray byteArray,
                                                                          jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_ai_voice_realtime_parse_result()) {
      const lib_sr::AiVoiceRealTimeParseResult& r = msg.ai_voice_realtime_parse_result();
      return NewIntString(env, AN_CLASS "AiVoiceRealTimeParseResult", r.voice_id(), r.text());
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024AiVoiceResult_nativeParse)(JNIEnv* env, jclass,
                                                             jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_ai_voice_result()) {
      const lib_sr::AiVoiceResult& r = msg.ai_voice_result();
      return NewIntString(env, AN_CLASS "AiVoiceResult", r.voice_id(), r.text());
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024AiVoiceServiceStatus_nativeParse)(JNIEnv* env, jclass,
                                                                    jbyteArray byteArray,
                                                                    jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_ai_voice_service_status()) {
      const lib_sr::AiVoiceServiceStatus& s = msg.ai_voice_service_status();
      jstring reason = ToJava(env, s.reason());
      return NewJava(env, AN_CLASS "AiVoiceServiceStatus", "(ZLjava/lang/String;)V",
                     {JZ(s.success()), JL(reason)});
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024AivoiceError_nativeParse)(JNIEnv* env, jclass,
                                                            jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_ai_voice_error()) {
      const lib_sr::AiVoiceError& e = msg.ai_voice_error();
      return NewIntString(env, AN_CLASS "AivoiceError", e.voice_id(), e.text());
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024Rtmp_1State_nativeParse)(JNIEnv* env, jclass,
                                                           jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_rtmp_state()) {
      return NewIntString(env, AN_CLASS "Rtmp_State", msg.rtmp_state().state(),
                          msg.rtmp_state().desc());
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024Rtmp_1Error_nativeParse)(JNIEnv* env, jclass,
                                                           jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_rtmp_error()) {
      return NewIntString(env, AN_CLASS "Rtmp_Error", msg.rtmp_error().error(),
                          msg.rtmp_error().desc());
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024NotifyFeatures_nativeParse)(JNIEnv* env, jclass,
                                                              jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_notify_features()) {
      const lib_sr::NotifyFeatures& f = msg.notify_features();
      return NewJava(env, AN_CLASS "NotifyFeatures", "(ZZZZZZ)V",
                     {JZ(f.game_pad()), JZ(f.aivoice()), JZ(f.vcam()), JZ(f.rtmp()),
                      JZ(f.audio_input()), JZ(f.off_screen())});
    }
  })
}

JNIEXPORT jobject JNICALL AN(00024ServerStatics_nativeParse)(JNIEnv* env, jclass,
                                                             jbyteArray byteArray, jint len) {
  JNI_GUARD(env, nullptr, {
    lib_sr::AppNotification msg;
    if (ParseNotification(env, byteArray, len, &msg) && msg.has_server_statics()) {
      const lib_sr::ServerStatics& s = msg.server_statics();
      return NewJava(env, AN_CLASS "ServerStatics", "(FFFFFF)V",
                     {JF(s.capture_delay()), JF(s.capture_framerate()), JF(s.render_delay()),
                      JF(s.render_framerate()), JF(s.encoder_delay()), JF(s.encoder_framerate())});
    }
  })
}

}  // extern "C"
