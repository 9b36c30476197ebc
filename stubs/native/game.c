/*
 * Stand-in for the game's native code (the C++ game is not in this repository): it implements
 * MyActivity's native methods plainly. It keeps what it is given, answers from it, prints each
 * call, and records the calls for standin.NativeGame.takeCalls().
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t calls_len = 0;
static int seed = 0;
static int seed_set = 0;
static int multiplayer_state = -1;
static int time_to_show_ads = 1;
static int village_progress = 0;
static int tower_progress = 0;

static void record(const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("game: %s\n", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    char *grown = realloc(calls, calls_len + n + 2);
    if (grown) {
        calls = grown;
        memcpy(calls + calls_len, line, n);
        calls[calls_len + n] = '\n';
        calls_len += n + 1;
        calls[calls_len] = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Copies a Java string into buf; a null string gives "null". */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define FN(name) Java_com_galsatix_solitairedeck_MyActivity_##name

JNIEXPORT jint JNICALL FN(nativeGetSeed)(JNIEnv *env, jclass cls) {
    if (!seed_set) {
        seed = (int) time(NULL);
        seed_set = 1;
    }
    record("nativeGetSeed() = %d", seed);
    return seed;
}

JNIEXPORT void JNICALL FN(nativeSetSeed)(JNIEnv *env, jclass cls, jint value) {
    seed = value;
    seed_set = 1;
    record("nativeSetSeed(%d)", value);
}

JNIEXPORT void JNICALL FN(nativeSetMultiplayerGameState)(JNIEnv *env, jclass cls, jint state) {
    multiplayer_state = state;
    record("nativeSetMultiplayerGameState(%d)", state);
}

JNIEXPORT jboolean JNICALL FN(nativeTimeToShowAds)(JNIEnv *env, jclass cls) {
    record("nativeTimeToShowAds() = %d", time_to_show_ads);
    return (jboolean) time_to_show_ads;
}

JNIEXPORT jint JNICALL FN(nativeGetVillageProgress)(JNIEnv *env, jclass cls) {
    record("nativeGetVillageProgress() = %d", village_progress);
    return village_progress;
}

JNIEXPORT jint JNICALL FN(nativeGetTowerProgress)(JNIEnv *env, jclass cls) {
    record("nativeGetTowerProgress() = %d", tower_progress);
    return tower_progress;
}

JNIEXPORT void JNICALL FN(cppPricesLoaded)(JNIEnv *env, jclass cls) {
    record("cppPricesLoaded()");
}

/* The game credits what it is given; a purchase of an unknown product is refused. */
JNIEXPORT jboolean JNICALL FN(cppBuyResult)(JNIEnv *env, jclass cls, jint index, jint number, jstring json, jstring signature) {
    char b1[512], b2[512];
    record("cppBuyResult(%d, %d, %s, %s) = %d", index, number, text(env, json, b1, sizeof b1),
           text(env, signature, b2, sizeof b2), index >= 0);
    if (index >= 0) village_progress++;
    return index >= 0;
}

JNIEXPORT void JNICALL FN(cppInterstitialAdLoaded)(JNIEnv *env, jclass cls, jboolean loaded) {
    record("cppInterstitialAdLoaded(%d)", loaded);
}

JNIEXPORT void JNICALL FN(cppInterstitialAdShown)(JNIEnv *env, jclass cls, jboolean shown) {
    record("cppInterstitialAdShown(%d)", shown);
}

JNIEXPORT void JNICALL FN(cppRewardedVideoVerified__)(JNIEnv *env, jobject self) {
    record("cppRewardedVideoVerified()");
}

JNIEXPORT void JNICALL FN(cppRewardedVideoVerified__Z)(JNIEnv *env, jclass cls, jboolean verified) {
    record("cppRewardedVideoVerified(%d)", verified);
}

JNIEXPORT void JNICALL FN(nativeSetBannerHeight)(JNIEnv *env, jclass cls, jint height) {
    record("nativeSetBannerHeight(%d)", height);
}

JNIEXPORT void JNICALL FN(nativeSetObtainedMessage)(JNIEnv *env, jclass cls, jint message) {
    record("nativeSetObtainedMessage(%d)", message);
}

JNIEXPORT void JNICALL FN(nativeBeginMPGame)(JNIEnv *env, jclass cls, jint village, jint level, jboolean server,
                                             jstring name, jint score, jstring href) {
    char b1[256], b2[512];
    multiplayer_state = 0;
    record("nativeBeginMPGame(%d, %d, %d, %s, %d, %s)", village, level, server, text(env, name, b1, sizeof b1),
           score, text(env, href, b2, sizeof b2));
}

/* standin.NativeGame: what a test or try asks of the stand-in. */

JNIEXPORT jstring JNICALL Java_standin_NativeGame_takeCalls(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, calls ? calls : "");
    calls_len = 0;
    if (calls) calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_standin_NativeGame_setTimeToShowAds(JNIEnv *env, jclass cls, jboolean value) {
    time_to_show_ads = value;
}
