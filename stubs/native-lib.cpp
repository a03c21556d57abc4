// Stand-in for native-lib, the library's native translation engine and licence store, which can't be
// had here. It implements the native members of CallNative: a licence store in files under the app's
// files dir, the pack address from the JVM property mylibrary.url, and a plain word-for-word engine over
// the dict.txt of each unpacked pack. It is not the product's engine.
#include <jni.h>

#include <cstdio>
#include <cstdlib>
#include <ctime>
#include <fstream>
#include <map>
#include <random>
#include <sstream>
#include <string>
#include <utility>
#include <vector>

namespace {

// The private half of the RSA key pair made for the stand-ins; stubs/server/LicenceServer holds the public half.
const char *PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBANxuAzRHtz9OE5hOR1jDb9RuDQEFFyzRDbtQw0sPBilAkMWQgKtex8InC6n7uwBaU6zJhYI6qa2aYvCYeeve6jJVZrOtX0r667KNsrKiSGTf8AUcQ40j+ifiP+pb4n8RsRfudR5uQl1bFPn+TlkHY49k93XSbvyrz2UHcj28tDl7AgMBAAECgYBn6rU4AFczUOuL8dtQzVH7I6adxHiYeDWxCPIIgJy29elKOkVuhNBHh4DIMhSGpg6sdpSqQF2dqhrasgdIW16sW2/UOZkAWUa1Xz02UX63tfWOPDcmDWFhKb27dUjEEOc+ERqblWlVaO+fFEUgOLsfZrSoi3UKXbgWd48hig3kAQJBAP6+B3jlOeAviC6jwo0r2gqd3IBcWqvODqzIP5vQ/I8JzRnwMIevBqyzdcSTlSVmQ8Kry32d/ebzUa5raGYc49sCQQDdhJ2LM/xFf3U56pEJqx2NwPSgGdJQ3mwbn+0lDfxD/CXnzZtwi0tkwsJe0Lw2FG2wtmS6py+qdQfzB/N9LMLhAkA7HgyL4N56iW1YLYbTzi5usk3euBAOuOYs8NfaKDjEVSj08QnCIzswTwFwmjNNl5r4DXhO8aBfvW3iRWjX8bJrAkEAv3L7OjD+yg3jgd+x5HpIe5gVlD1c4Nmq86EfsxPIP/WvyQyRWA57ZaVRmeKrl83GE6E/o3YVIywsZ6Yqkbfa4QJBAMDzHzUF+MZIa+3lrMp/kZTlcSi97MU5Zcl4EhqaQzSQk3/3sDIHglEIw4OxtC4O09YIAKjFYusjrh9gct4MYwA=";

struct Language {
    std::map<std::string, std::string> dict;
    std::vector<std::pair<std::string, std::string>> rules;
};

std::map<std::string, Language> languages;

jbyteArray bytes(JNIEnv *env, const std::string &s) {
    jbyteArray array = env->NewByteArray(s.size());
    env->SetByteArrayRegion(array, 0, s.size(), reinterpret_cast<const jbyte *>(s.data()));
    return array;
}

std::string str(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    jmethodID getBytes = env->GetMethodID(env->GetObjectClass(s), "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray array = (jbyteArray) env->CallObjectMethod(s, getBytes, env->NewStringUTF("UTF-8"));
    std::string out(env->GetArrayLength(array), '\0');
    env->GetByteArrayRegion(array, 0, out.size(), reinterpret_cast<jbyte *>(&out[0]));
    return out;
}

jstring jstr(JNIEnv *env, const std::string &s) {
    jclass string = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) env->NewObject(string, init, bytes(env, s), env->NewStringUTF("UTF-8"));
}

std::string absolutePath(JNIEnv *env, jobject file) {
    jmethodID m = env->GetMethodID(env->GetObjectClass(file), "getAbsolutePath", "()Ljava/lang/String;");
    return str(env, (jstring) env->CallObjectMethod(file, m));
}

// <files dir of CallNative's context>/<name>
std::string stored(JNIEnv *env, jobject thiz, const char *name) {
    jfieldID field = env->GetFieldID(env->GetObjectClass(thiz), "context", "Landroid/content/Context;");
    jobject context = env->GetObjectField(thiz, field);
    jmethodID m = env->GetMethodID(env->GetObjectClass(context), "getFilesDir", "()Ljava/io/File;");
    return absolutePath(env, env->CallObjectMethod(context, m)) + "/" + name;
}

std::string readFile(const std::string &path) {
    std::ifstream in(path, std::ios::binary);
    std::stringstream content;
    content << in.rdbuf();
    return content.str();
}

void writeFile(const std::string &path, const std::string &content) {
    std::ofstream(path, std::ios::binary | std::ios::trunc) << content;
}

std::string hex(const unsigned char *data, size_t n) {
    std::string out;
    char digits[3];
    for (size_t i = 0; i < n; i++) {
        std::snprintf(digits, sizeof digits, "%02x", data[i]);
        out += digits;
    }
    return out;
}

std::string md5(JNIEnv *env, const std::string &s) {
    jclass digestClass = env->FindClass("java/security/MessageDigest");
    jmethodID getInstance = env->GetStaticMethodID(digestClass, "getInstance",
                                                   "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject digest = env->CallStaticObjectMethod(digestClass, getInstance, env->NewStringUTF("MD5"));
    jmethodID m = env->GetMethodID(digestClass, "digest", "([B)[B");
    jbyteArray out = (jbyteArray) env->CallObjectMethod(digest, m, bytes(env, s));
    unsigned char sum[16];
    env->GetByteArrayRegion(out, 0, 16, reinterpret_cast<jbyte *>(sum));
    return hex(sum, 16);
}

std::string uniqueId(JNIEnv *env, jobject thiz) {
    std::string path = stored(env, thiz, "unique_id");
    std::string id = readFile(path);
    if (id.empty()) {
        std::random_device random;
        unsigned char data[16];
        for (unsigned char &b : data) b = random() & 0xff;
        id = hex(data, 16);
        writeFile(path, id);
    }
    return id;
}

bool authorized(JNIEnv *env, jobject thiz) {
    std::string time = readFile(stored(env, thiz, "licence_time"));
    std::string capKey = readFile(stored(env, thiz, "licence_capkey"));
    std::string check = readFile(stored(env, thiz, "licence_md5"));
    return !time.empty() && !capKey.empty() && !check.empty() && check == md5(env, uniqueId(env, thiz) + time + capKey);
}

std::string externalStorage(JNIEnv *env) {
    jclass environment = env->FindClass("android/os/Environment");
    jmethodID m = env->GetStaticMethodID(environment, "getExternalStorageDirectory", "()Ljava/io/File;");
    return absolutePath(env, env->CallStaticObjectMethod(environment, m));
}

void replaceAll(std::string &text, const std::string &from, const std::string &to) {
    if (from.empty()) return;
    for (size_t at = text.find(from); at != std::string::npos; at = text.find(from, at + to.size())) {
        text.replace(at, from.size(), to);
    }
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_app_translation_mylibrary_CallNative_addRule(JNIEnv *env, jobject, jstring from, jstring to, jstring language) {
    auto it = languages.find(str(env, language));
    if (it != languages.end()) it->second.rules.emplace_back(str(env, from), str(env, to));
}

JNIEXPORT jint JNICALL Java_com_app_translation_mylibrary_CallNative_init(JNIEnv *env, jobject, jstring language) {
    std::string lang = str(env, language);
    std::ifstream in(externalStorage(env) + "/ctnmt/" + lang + "/dict.txt");
    if (!in) return -2;
    Language loaded;
    std::string line;
    while (std::getline(in, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        size_t tab = line.find('\t');
        if (tab != std::string::npos) loaded.dict[line.substr(0, tab)] = line.substr(tab + 1);
    }
    languages[lang] = loaded;
    return 0;
}

JNIEXPORT void JNICALL Java_com_app_translation_mylibrary_CallNative_release(JNIEnv *env, jobject, jstring language) {
    languages.erase(str(env, language));
}

JNIEXPORT jstring JNICALL Java_com_app_translation_mylibrary_CallNative_translation(JNIEnv *env, jobject, jstring originalText, jstring language) {
    auto it = languages.find(str(env, language));
    if (it == languages.end()) return jstr(env, "");
    std::string text = str(env, originalText);
    for (const auto &rule : it->second.rules) replaceAll(text, rule.first, rule.second);
    std::istringstream tokens(text);
    std::string token, out;
    while (tokens >> token) {
        auto word = it->second.dict.find(token);
        if (!out.empty()) out += " ";
        out += word == it->second.dict.end() ? token : word->second;
    }
    return jstr(env, out);
}

JNIEXPORT jstring JNICALL Java_com_app_translation_mylibrary_CallNative_getKey(JNIEnv *env, jobject) {
    return jstr(env, PRIVATE_KEY);
}

JNIEXPORT void JNICALL Java_com_app_translation_mylibrary_CallNative_saveTime(JNIEnv *env, jobject thiz, jstring time) {
    writeFile(stored(env, thiz, "licence_time"), str(env, time));
}

JNIEXPORT void JNICALL Java_com_app_translation_mylibrary_CallNative_saveCapKey(JNIEnv *env, jobject thiz, jstring capKey) {
    writeFile(stored(env, thiz, "licence_capkey"), str(env, capKey));
}

JNIEXPORT jstring JNICALL Java_com_app_translation_mylibrary_CallNative_getCapKey(JNIEnv *env, jobject thiz) {
    return jstr(env, readFile(stored(env, thiz, "licence_capkey")));
}

JNIEXPORT void JNICALL Java_com_app_translation_mylibrary_CallNative_saveMd5(JNIEnv *env, jobject thiz, jstring s) {
    writeFile(stored(env, thiz, "licence_md5"), md5(env, str(env, s)));
}

JNIEXPORT jstring JNICALL Java_com_app_translation_mylibrary_CallNative_getUniqueId(JNIEnv *env, jobject thiz) {
    return jstr(env, uniqueId(env, thiz));
}

JNIEXPORT jstring JNICALL Java_com_app_translation_mylibrary_CallNative_url(JNIEnv *env, jclass) {
    jclass system = env->FindClass("java/lang/System");
    jmethodID getProperty = env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return jstr(env, str(env, (jstring) env->CallStaticObjectMethod(system, getProperty, env->NewStringUTF("mylibrary.url"))));
}

JNIEXPORT jboolean JNICALL Java_com_app_translation_mylibrary_CallNative_getIsInit(JNIEnv *, jobject) {
    return !languages.empty();
}

JNIEXPORT jboolean JNICALL Java_com_app_translation_mylibrary_CallNative_verification(JNIEnv *env, jobject thiz) {
    std::string time = readFile(stored(env, thiz, "licence_time"));
    return authorized(env, thiz) && std::strtoll(time.c_str(), nullptr, 10) > (long long) std::time(nullptr);
}

JNIEXPORT jboolean JNICALL Java_com_app_translation_mylibrary_CallNative_getIsAuthorized(JNIEnv *env, jobject thiz, jstring) {
    return authorized(env, thiz);
}

JNIEXPORT jstring JNICALL Java_com_app_translation_mylibrary_CallNative_getExpirationDate(JNIEnv *env, jobject thiz) {
    return jstr(env, readFile(stored(env, thiz, "licence_time")));
}

}  // extern "C"
