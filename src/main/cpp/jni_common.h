// Helpers shared by lib_larkcore and lib_sr: buffer encode/decode with the message magic, UTF-16 <->
// UTF-8 strings, Java object construction and field access. Nothing here leaves a Java exception
// pending unless the caller asks for one.
#ifndef JNI_COMMON_H
#define JNI_COMMON_H

#include <jni.h>

#include <cstdint>
#include <initializer_list>
#include <string>
#include <vector>

namespace jni_common {

// Same value as ProtoWrap.MESSAGE_MAGIC; every wrapper message carries it.
static const uint32_t kMessageMagic = 538317090u;

// Runs body; a C++ exception or a pending Java exception gives fallback.
#define JNI_GUARD(env, fallback, ...)                     \
  try {                                                   \
    __VA_ARGS__                                           \
  } catch (...) {                                         \
  }                                                       \
  if ((env)->ExceptionCheck()) (env)->ExceptionClear();  \
  return fallback;

inline void AppendUtf8(std::string* out, uint32_t c) {
  if (c < 0x80) {
    out->push_back(static_cast<char>(c));
  } else if (c < 0x800) {
    out->push_back(static_cast<char>(0xC0 | (c >> 6)));
    out->push_back(static_cast<char>(0x80 | (c & 0x3F)));
  } else if (c < 0x10000) {
    out->push_back(static_cast<char>(0xE0 | (c >> 12)));
    out->push_back(static_cast<char>(0x80 | ((c >> 6) & 0x3F)));
    out->push_back(static_cast<char>(0x80 | (c & 0x3F)));
  } else {
    out->push_back(static_cast<char>(0xF0 | (c >> 18)));
    out->push_back(static_cast<char>(0x80 | ((c >> 12) & 0x3F)));
    out->push_back(static_cast<char>(0x80 | ((c >> 6) & 0x3F)));
    out->push_back(static_cast<char>(0x80 | (c & 0x3F)));
  }
}

// Java string (UTF-16) to standard UTF-8; null gives "", a lone surrogate U+FFFD (as Java does).
inline std::string ToUtf8(JNIEnv* env, jstring s) {
  std::string out;
  if (s == nullptr) return out;
  jsize n = env->GetStringLength(s);
  std::vector<jchar> u(static_cast<size_t>(n) + 1);
  env->GetStringRegion(s, 0, n, u.data());
  out.reserve(static_cast<size_t>(n) * 3);
  for (jsize i = 0; i < n; i++) {
    uint32_t c = u[i];
    if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
      c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
      i++;
    } else if (c >= 0xD800 && c <= 0xDFFF) {
      c = 0xFFFD;
    }
    AppendUtf8(&out, c);
  }
  return out;
}

// UTF-8 to a Java string; malformed sequences become U+FFFD.
inline jstring ToJava(JNIEnv* env, const std::string& s) {
  std::vector<jchar> u;
  u.reserve(s.size());
  size_t i = 0, n = s.size();
  while (i < n) {
    unsigned char b = static_cast<unsigned char>(s[i]);
    uint32_t c;
    size_t extra;
    if (b < 0x80) { c = b; extra = 0; }
    else if ((b & 0xE0) == 0xC0) { c = b & 0x1F; extra = 1; }
    else if ((b & 0xF0) == 0xE0) { c = b & 0x0F; extra = 2; }
    else if ((b & 0xF8) == 0xF0) { c = b & 0x07; extra = 3; }
    else { u.push_back(0xFFFD); i++; continue; }
    bool ok = true;
    for (size_t k = 1; k <= extra; k++) {
      if (i + k >= n) { ok = false; break; }
      unsigned char cb = static_cast<unsigned char>(s[i + k]);
      if ((cb & 0xC0) != 0x80) { ok = false; break; }
      c = (c << 6) | (cb & 0x3F);
    }
    if (!ok || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) {
      u.push_back(0xFFFD);
      i++;
      continue;
    }
    i += extra + 1;
    if (c >= 0x10000) {
      c -= 0x10000;
      u.push_back(static_cast<jchar>(0xD800 + (c >> 10)));
      u.push_back(static_cast<jchar>(0xDC00 + (c & 0x3FF)));
    } else {
      u.push_back(static_cast<jchar>(c));
    }
  }
  jchar none = 0;
  return env->NewString(u.empty() ? &none : u.data(), static_cast<jsize>(u.size()));
}

// Copies length bytes of buffer (checked against the array) and parses a wrapper with the magic.
template <class M>
bool ParseBuffer(JNIEnv* env, jbyteArray buffer, jint length, M* msg) {
  if (buffer == nullptr || length < 0 || length > env->GetArrayLength(buffer)) return false;
  std::vector<jbyte> data(static_cast<size_t>(length) + 1);
  if (length > 0) env->GetByteArrayRegion(buffer, 0, length, data.data());
  if (env->ExceptionCheck()) {
    env->ExceptionClear();
    return false;
  }
  return msg->ParseFromArray(data.data(), length) && msg->magic() == kMessageMagic;
}

// Sets the magic, serializes into buffer and returns the length, or -1 when it does not fit.
template <class M>
jint WriteBuffer(JNIEnv* env, jbyteArray buffer, M* msg) {
  msg->set_magic(kMessageMagic);
  if (buffer == nullptr) return -1;
  std::string out;
  if (!msg->SerializeToString(&out)) return -1;
  if (out.size() > static_cast<size_t>(env->GetArrayLength(buffer))) return -1;
  env->SetByteArrayRegion(buffer, 0, static_cast<jsize>(out.size()),
                          reinterpret_cast<const jbyte*>(out.data()));
  if (env->ExceptionCheck()) {
    env->ExceptionClear();
    return -1;
  }
  return static_cast<jint>(out.size());
}

// Copies len bytes of a Java byte[] (len checked against the array); false when out of range.
inline bool CopyBytes(JNIEnv* env, jbyteArray data, jint len, std::string* out) {
  if (data == nullptr || len < 0 || len > env->GetArrayLength(data)) return false;
  out->resize(static_cast<size_t>(len));
  if (len > 0) env->GetByteArrayRegion(data, 0, len, reinterpret_cast<jbyte*>(&(*out)[0]));
  return !env->ExceptionCheck();
}

inline jbyteArray ToJavaBytes(JNIEnv* env, const std::string& s) {
  jbyteArray a = env->NewByteArray(static_cast<jsize>(s.size()));
  if (a != nullptr && !s.empty()) {
    env->SetByteArrayRegion(a, 0, static_cast<jsize>(s.size()),
                            reinterpret_cast<const jbyte*>(s.data()));
  }
  return a;
}

inline jvalue JI(jint v) { jvalue j; j.i = v; return j; }
inline jvalue JZ(bool v) { jvalue j; j.z = v ? JNI_TRUE : JNI_FALSE; return j; }
inline jvalue JF(float v) { jvalue j; j.f = v; return j; }
inline jvalue JL(jobject v) { jvalue j; j.l = v; return j; }

// new cls(args) through the constructor with signature sig; null on any failure.
inline jobject NewJava(JNIEnv* env, const char* cls, const char* sig,
                       std::initializer_list<jvalue> args) {
  jclass c = env->FindClass(cls);
  if (c == nullptr) {
    env->ExceptionClear();
    return nullptr;
  }
  jobject obj = nullptr;
  jmethodID ctor = env->GetMethodID(c, "<init>", sig);
  if (ctor != nullptr) {
    std::vector<jvalue> a(args);
    a.push_back(JI(0));
    obj = env->NewObjectA(c, ctor, a.data());
  }
  if (env->ExceptionCheck()) {
    env->ExceptionClear();
    obj = nullptr;
  }
  env->DeleteLocalRef(c);
  return obj;
}

inline jfieldID Field(JNIEnv* env, jobject obj, const char* name, const char* sig) {
  if (obj == nullptr) return nullptr;
  jclass c = env->GetObjectClass(obj);
  jfieldID f = env->GetFieldID(c, name, sig);
  env->DeleteLocalRef(c);
  if (f == nullptr) env->ExceptionClear();
  return f;
}

inline jint GetI(JNIEnv* env, jobject o, const char* n) {
  jfieldID f = Field(env, o, n, "I");
  return f ? env->GetIntField(o, f) : 0;
}
inline float GetF(JNIEnv* env, jobject o, const char* n) {
  jfieldID f = Field(env, o, n, "F");
  return f ? env->GetFloatField(o, f) : 0.0f;
}
inline bool GetZ(JNIEnv* env, jobject o, const char* n) {
  jfieldID f = Field(env, o, n, "Z");
  return f ? env->GetBooleanField(o, f) == JNI_TRUE : false;
}
inline jobject GetO(JNIEnv* env, jobject o, const char* n, const char* sig) {
  jfieldID f = Field(env, o, n, sig);
  return f ? env->GetObjectField(o, f) : nullptr;
}
inline void SetI(JNIEnv* env, jobject o, const char* n, jint v) {
  jfieldID f = Field(env, o, n, "I");
  if (f) env->SetIntField(o, f, v);
}
inline void SetZ(JNIEnv* env, jobject o, const char* n, bool v) {
  jfieldID f = Field(env, o, n, "Z");
  if (f) env->SetBooleanField(o, f, v ? JNI_TRUE : JNI_FALSE);
}
inline void SetS(JNIEnv* env, jobject o, const char* n, const std::string& v) {
  jfieldID f = Field(env, o, n, "Ljava/lang/String;");
  if (f) {
    jstring s = ToJava(env, v);
    env->SetObjectField(o, f, s);
    env->DeleteLocalRef(s);
  }
}

}  // namespace jni_common

#endif  // JNI_COMMON_H
