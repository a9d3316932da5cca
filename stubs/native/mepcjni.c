/*
 * Stand-in for libmepcjni.so, the JNI side of the native PC runtime (which runs the game with
 * DXVK on Vulkan). It is not that runtime: it runs no game and draws nothing. It keeps only
 * the natives PcGameActivity calls and does with their input what can be checked here:
 *
 *   nativeStart(exe, paths, envs)  sets each "KEY=VALUE" of envs in the process environment,
 *       checks that the runtime library exe and Singularity.exe in paths[0] exist, appends what
 *       it got to the log file named by ME_PC_LOG_PATH, which it starts afresh as the log of
 *       this run (the app calls it last_log.txt), and returns whether it could start. A
 *       start puts the game in the foreground and starts the frame loop below.
 *   nativeSetSurface, nativeSetForeground, nativeKey, nativeMouseDelta, nativeMouseButton,
 *   nativeMouseMove, nativePad, nativeBatteryTemp  append one line each to that log (to
 *       stderr before the first start).
 *   nativeFpsInfo(float[5])  fills, in this order:
 *       [0] frames per second over the last whole second,
 *       [1] mean frame time in milliseconds over that second,
 *       [2] render width  (ME_PC_RES_W),
 *       [3] render height (ME_PC_RES_H),
 *       [4] battery temperature in degrees Celsius from the last nativeBatteryTemp, 0 before one.
 *
 * The frame loop counts a frame every 1/ME_PC_FPS_LIMIT seconds while a surface is set and the
 * game is in the foreground.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char log_path[4096];
static volatile int has_surface, foreground, running;
static int fps_limit = 60, res_w, res_h, temp_tenths;
static float fps, frame_ms;
static pthread_t frame_thread;

static void log_line(const char *fmt, ...) {
    pthread_mutex_lock(&lock);
    FILE *f = log_path[0] ? fopen(log_path, "a") : NULL;
    FILE *out = f ? f : stderr;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    if (f) fclose(f);
    pthread_mutex_unlock(&lock);
}

static double now_s(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void *frame_loop(void *unused) {
    (void) unused;
    int frames = 0;
    double start = now_s();
    while (running) {
        if (has_surface && foreground) frames++;
        struct timespec d = {1 / fps_limit, 1000000000L / fps_limit % 1000000000L};
        nanosleep(&d, NULL);
        double t = now_s();
        if (t - start >= 1.0) {
            pthread_mutex_lock(&lock);
            fps = (float) (frames / (t - start));
            frame_ms = frames ? (float) ((t - start) * 1000.0 / frames) : 0;
            pthread_mutex_unlock(&lock);
            frames = 0;
            start = t;
        }
    }
    return NULL;
}

static int env_int(const char *name, int fallback) {
    const char *v = getenv(name);
    return v && *v ? atoi(v) : fallback;
}

/* Case-insensitive, as the game folder may come from a case-sensitive volume. */
static int has_file_ci(const char *dir, const char *name) {
    DIR *d = opendir(dir);
    if (!d) return 0;
    int found = 0;
    struct dirent *e;
    while (!found && (e = readdir(d)) != NULL) {
        if (strcasecmp(e->d_name, name) != 0) continue;
        char p[4096];
        struct stat st;
        snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
        found = stat(p, &st) == 0 && S_ISREG(st.st_mode);
    }
    closedir(d);
    return found;
}

static char *element(JNIEnv *env, jobjectArray a, int i) {
    jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return copy;
}

JNIEXPORT jboolean JNICALL Java_org_fenvetra_android_PcGameActivity_nativeStart(
        JNIEnv *env, jclass cls, jstring exe, jobjectArray paths, jobjectArray envs) {
    (void) cls;
    int nenv = envs ? (*env)->GetArrayLength(env, envs) : 0;
    int npaths = paths ? (*env)->GetArrayLength(env, paths) : 0;
    for (int i = 0; i < nenv; i++) {
        char *kv = element(env, envs, i);
        char *eq = strchr(kv, '=');
        if (eq) {
            *eq = '\0';
            setenv(kv, eq + 1, 1);
        }
        free(kv);
    }
    const char *lp = getenv("ME_PC_LOG_PATH");
    pthread_mutex_lock(&lock);
    snprintf(log_path, sizeof log_path, "%s", lp ? lp : "");
    FILE *fresh = log_path[0] ? fopen(log_path, "w") : NULL;
    if (fresh) fclose(fresh);
    pthread_mutex_unlock(&lock);

    char *exe_path = strdup("");
    if (exe) {
        const char *c = (*env)->GetStringUTFChars(env, exe, NULL);
        free(exe_path);
        exe_path = strdup(c);
        (*env)->ReleaseStringUTFChars(env, exe, c);
    }
    log_line("nativeStart exe=%s", exe_path);
    for (int i = 0; i < npaths; i++) {
        char *p = element(env, paths, i);
        log_line("nativeStart path[%d]=%s", i, p);
        free(p);
    }
    for (int i = 0; i < nenv; i++) {
        char *kv = element(env, envs, i);
        log_line("nativeStart env %s", kv);
        free(kv);
    }

    struct stat st;
    int exe_ok = stat(exe_path, &st) == 0 && S_ISREG(st.st_mode);
    char *bin = npaths > 0 ? element(env, paths, 0) : strdup("");
    int game_ok = npaths > 0 && has_file_ci(bin, "Singularity.exe");
    if (!exe_ok) log_line("nativeStart failed: no runtime library at %s", exe_path);
    if (!game_ok) log_line("nativeStart failed: no Singularity.exe in %s", bin);
    free(exe_path);
    free(bin);
    if (!exe_ok || !game_ok) return JNI_FALSE;

    if (running) {
        running = 0;
        pthread_join(frame_thread, NULL);
    }
    fps_limit = env_int("ME_PC_FPS_LIMIT", 60);
    if (fps_limit <= 0) fps_limit = 60;
    res_w = env_int("ME_PC_RES_W", 0);
    res_h = env_int("ME_PC_RES_H", 0);
    fps = frame_ms = 0;
    foreground = 1;
    running = 1;
    if (pthread_create(&frame_thread, NULL, frame_loop, NULL) != 0) {
        running = 0;
        log_line("nativeStart failed: no frame thread");
        return JNI_FALSE;
    }
    log_line("nativeStart ok: %dx%d at %d fps, surface=%d", res_w, res_h, fps_limit, has_surface);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeSetSurface(
        JNIEnv *env, jclass cls, jobject surface) {
    (void) env; (void) cls;
    has_surface = surface != NULL;
    log_line("nativeSetSurface %s", surface ? "set" : "null");
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeSetForeground(
        JNIEnv *env, jclass cls, jboolean fg) {
    (void) env; (void) cls;
    foreground = fg ? 1 : 0;
    log_line("nativeSetForeground %d", foreground);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeKey(
        JNIEnv *env, jclass cls, jint vk, jint utf, jboolean e0, jboolean pressed) {
    (void) env; (void) cls;
    log_line("nativeKey vk=0x%02x scan=%d e0=%d pressed=%d", vk, utf, e0 ? 1 : 0, pressed ? 1 : 0);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeMouseDelta(
        JNIEnv *env, jclass cls, jint dx, jint dy, jint wheel) {
    (void) env; (void) cls;
    log_line("nativeMouseDelta dx=%d dy=%d wheel=%d", dx, dy, wheel);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeMouseButton(
        JNIEnv *env, jclass cls, jint button, jboolean pressed, jint x, jint y) {
    (void) env; (void) cls;
    log_line("nativeMouseButton button=%d pressed=%d x=%d y=%d", button, pressed ? 1 : 0, x, y);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeMouseMove(
        JNIEnv *env, jclass cls, jint x, jint y) {
    (void) env; (void) cls;
    log_line("nativeMouseMove x=%d y=%d", x, y);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativePad(
        JNIEnv *env, jclass cls, jint slot, jboolean active, jint buttons,
        jint l2, jint r2, jint lx, jint ly, jint rx, jint ry) {
    (void) env; (void) cls;
    log_line("nativePad slot=%d active=%d buttons=0x%04x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
             slot, active ? 1 : 0, buttons, l2, r2, lx, ly, rx, ry);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeBatteryTemp(
        JNIEnv *env, jclass cls, jint tenths) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    temp_tenths = tenths;
    pthread_mutex_unlock(&lock);
    log_line("nativeBatteryTemp %d", tenths);
}

JNIEXPORT void JNICALL Java_org_fenvetra_android_PcGameActivity_nativeFpsInfo(
        JNIEnv *env, jclass cls, jfloatArray out) {
    (void) cls;
    jfloat v[5];
    pthread_mutex_lock(&lock);
    v[0] = fps;
    v[1] = frame_ms;
    v[2] = (jfloat) res_w;
    v[3] = (jfloat) res_h;
    v[4] = temp_tenths / 10.0f;
    pthread_mutex_unlock(&lock);
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetFloatArrayRegion(env, out, 0, n < 5 ? n : 5, v);
}
