/*
 * Stand-in for libcommonutil, the outside native library behind GameManager.isRom4All,
 * isRom4Fba and isRom4Reload, which can't be had. Each check answers 1 when the rom-set name
 * (a zip's name without ".zip") stands in that emulator's list of sets, else 0. The lists are
 * short data held here.
 */
#include <jni.h>

#include <string.h>

static const char *ALL_SETS[] = {"1942", "dkong", "frogger", "galaga", "mspacman", "pacman", NULL};
static const char *FBA_SETS[] = {"kof97", "kof98", "mslug", "samsho2", "sf2ce", "ssf2", NULL};
static const char *RELOAD_SETS[] = {"dino", "punisher", "simpsons", "tmnt", "wof", NULL};

static jint in_list(JNIEnv *env, jstring romName, const char **list) {
    if (!romName) {
        return 0;
    }
    const char *name = (*env)->GetStringUTFChars(env, romName, NULL);
    jint ret = 0;
    for (int i = 0; name && list[i] && !ret; i++) {
        ret = strcmp(name, list[i]) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, romName, name);
    return ret;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_GameManager_isRom4All(JNIEnv *env, jclass clazz, jstring romName) {
    return in_list(env, romName, ALL_SETS);
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_GameManager_isRom4Fba(JNIEnv *env, jclass clazz, jstring romName) {
    return in_list(env, romName, FBA_SETS);
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_GameManager_isRom4Reload(JNIEnv *env, jclass clazz, jstring romName) {
    return in_list(env, romName, RELOAD_SETS);
}
