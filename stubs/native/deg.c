/*
 * Stand-in for libdeg, the outside native download engine behind the native methods of
 * cn.elreza.ko.gm.download.core.DownloadEngine, which can't be had. Written from its caller only:
 * a task table in memory; each task downloads an http:// URL with plain HTTP over a socket, in a
 * thread of its own, into <path>/<name>.td (resumed with a Range request), renamed to <path>/<name>
 * when done. Status numbers are the ones DownloadEngine and Task read: 0 waiting, 1 running,
 * 2 paused, 3 done, 4 failed. Status changes go to the engine thread through jniSendMessage and
 * come back through sendMessageHandler, which calls jniTaskStatusChanged there.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_TASKS 64
#define CB_STATUS 1                 /* sendMessageHandler callback: deliver the next status event */
#define TASK_ALREADY_EXIST 102409   /* codes of cn.elreza.ko.gm.download.core.Result */
#define FILE_ALREADY_EXIST 102416
#define OUT_OF_MEMORY 102402
#define INVALID_TASK 404

typedef struct {
    int id;                         /* 0: free slot */
    int status;
    int error;
    char *url, *path, *name, *user;
    long long size, done;
    int speed;
    int sock;
    int stop;                       /* set by pause, destroy and uninit */
    int has_thread;
    pthread_t thread;
} task_t;

typedef struct event {
    int id, status, error;
    struct event *next;
} event_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_slot = PTHREAD_COND_INITIALIZER;
static task_t g_tasks[MAX_TASKS];
static int g_next_id = 1;
static int g_max_task = 1;
static int g_running;
static event_t *g_head, *g_tail;

static JavaVM *g_vm;
static jobject g_engine;
static jclass g_task_class;
static jfieldID f_last_added, f_query_result;
static jmethodID m_send_message, m_status_changed, m_refresh;
static jmethodID m_task_new, m_set_id, m_set_status, m_set_size, m_set_done, m_set_speed;

static task_t *find(int id) {
    for (int i = 0; i < MAX_TASKS; i++) {
        if (id > 0 && g_tasks[i].id == id) {
            return &g_tasks[i];
        }
    }
    return NULL;
}

static char *full_name(const task_t *t, const char *suffix) {
    size_t n = strlen(t->path) + strlen(t->name) + strlen(suffix) + 2;
    char *s = malloc(n);
    snprintf(s, n, "%s/%s%s", t->path, t->name, suffix);
    return s;
}

/* Called with g_lock held. */
static void push_event(task_t *t) {
    event_t *e = calloc(1, sizeof(event_t));
    e->id = t->id;
    e->status = t->status;
    e->error = t->error;
    if (g_tail) {
        g_tail->next = e;
    } else {
        g_head = e;
    }
    g_tail = e;
}

/* Asks the engine thread to come back through sendMessageHandler. Called without g_lock. */
static void notify(JNIEnv *env, int id) {
    if (g_engine) {
        (*env)->CallVoidMethod(env, g_engine, m_send_message, CB_STATUS, id);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
}

static void mkdirs(const char *path) {
    char buf[1024];
    snprintf(buf, sizeof(buf), "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(buf, 0755);
            *p = '/';
        }
    }
    mkdir(buf, 0755);
}

static long long header_value(const char *head, const char *key) {
    const char *p = head;
    size_t n = strlen(key);
    while ((p = strchr(p, '\n')) != NULL) {
        p++;
        if (strncasecmp(p, key, n) == 0) {
            return atoll(p + n);
        }
    }
    return -1;
}

/* Downloads into the .td file. Returns 0 when complete, -1 when stopped, else an error code
 * (the HTTP status of a refused reply, or errno). */
static int fetch(task_t *t, const char *url, const char *td) {
    char host[256], port[8] = "80", buf[16384];
    const char *p = url + 7, *slash = strchr(p, '/');
    size_t hl = slash ? (size_t)(slash - p) : strlen(p);
    if (hl >= sizeof(host)) {
        return INVALID_TASK;
    }
    memcpy(host, p, hl);
    host[hl] = 0;
    char *colon = strchr(host, ':');
    if (colon) {
        *colon = 0;
        snprintf(port, sizeof(port), "%s", colon + 1);
    }

    int fd = open(td, O_WRONLY | O_CREAT, 0644);
    if (fd < 0) {
        return errno;
    }
    long long offset = lseek(fd, 0, SEEK_END);

    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int s = -1, err = 0;
    if (getaddrinfo(host, port, &hints, &ai) != 0) {
        close(fd);
        return EHOSTUNREACH;
    }
    s = socket(ai->ai_family, SOCK_STREAM, 0);
    pthread_mutex_lock(&g_lock);
    t->sock = s;
    t->done = offset;
    int stopped = t->stop;
    pthread_mutex_unlock(&g_lock);
    if (stopped || connect(s, ai->ai_addr, ai->ai_addrlen) != 0) {
        err = stopped ? -1 : errno;
        goto out;
    }

    int n = snprintf(buf, sizeof(buf), "GET %s HTTP/1.0\r\nHost: %s\r\nRange: bytes=%lld-\r\n\r\n",
            slash ? slash : "/", host, offset);
    if (send(s, buf, n, MSG_NOSIGNAL) != n) {
        err = t->stop ? -1 : errno;
        goto out;
    }

    /* Reply head */
    int got = 0;
    char *body = NULL;
    while (!body && got < (int)sizeof(buf) - 1) {
        int r = recv(s, buf + got, sizeof(buf) - 1 - got, 0);
        if (r <= 0) {
            err = t->stop ? -1 : (r == 0 ? ECONNRESET : errno);
            goto out;
        }
        got += r;
        buf[got] = 0;
        body = strstr(buf, "\r\n\r\n");
    }
    if (!body) {
        err = EPROTO;
        goto out;
    }
    *body = 0;
    body += 4;
    int code = 0;
    sscanf(buf, "HTTP/%*s %d", &code);
    long long length = header_value(buf, "Content-Length:");
    long long total = -1;
    if (code == 200) {
        offset = 0;
        if (ftruncate(fd, 0) != 0 || lseek(fd, 0, SEEK_SET) != 0) {
            err = errno;
            goto out;
        }
        total = length;
    } else if (code == 206) {
        char *range = strcasestr(buf, "Content-Range:");
        char *slash2 = range ? strchr(range, '/') : NULL;
        total = slash2 ? atoll(slash2 + 1) : (length >= 0 ? offset + length : -1);
    } else if (code == 416 && offset > 0 && offset == t->size) {
        goto out;                   /* the .td file already holds the whole file */
    } else {
        err = code;
        goto out;
    }

    pthread_mutex_lock(&g_lock);
    t->done = offset;
    if (total > 0) {
        t->size = total;
    }
    pthread_mutex_unlock(&g_lock);

    /* Body */
    long long received = got - (body - buf), window = 0;
    char *chunk = body;
    struct timeval start, now;
    gettimeofday(&start, NULL);
    for (;;) {
        if (received > 0 && write(fd, chunk, received) != received) {
            err = errno;
            break;
        }
        gettimeofday(&now, NULL);
        long ms = (now.tv_sec - start.tv_sec) * 1000 + (now.tv_usec - start.tv_usec) / 1000;
        window += received;
        pthread_mutex_lock(&g_lock);
        t->done += received;
        if (ms >= 1000) {
            t->speed = (int)(window * 1000 / ms);
            window = 0;
            start = now;
        }
        int stop = t->stop;
        long long done = t->done;
        pthread_mutex_unlock(&g_lock);
        if (stop) {
            err = -1;
            break;
        }
        received = recv(s, buf, sizeof(buf), 0);
        if (received == 0) {
            err = (total > 0 && done < total) ? ECONNRESET : 0;
            break;
        }
        if (received < 0) {
            err = t->stop ? -1 : errno;
            break;
        }
        chunk = buf;
    }

out:
    pthread_mutex_lock(&g_lock);
    t->sock = -1;
    pthread_mutex_unlock(&g_lock);
    if (s >= 0) {
        close(s);
    }
    freeaddrinfo(ai);
    close(fd);
    return err;
}

static void *worker(void *arg) {
    task_t *t = arg;
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);

    pthread_mutex_lock(&g_lock);
    while (!t->stop && g_running >= g_max_task) {
        pthread_cond_wait(&g_slot, &g_lock);
    }
    if (t->stop) {
        pthread_mutex_unlock(&g_lock);
        (*g_vm)->DetachCurrentThread(g_vm);
        return NULL;
    }
    g_running++;
    t->status = 1;
    t->error = 0;
    push_event(t);
    int id = t->id;
    char *url = strdup(t->url);
    pthread_mutex_unlock(&g_lock);
    notify(env, id);

    mkdirs(t->path);
    char *td = full_name(t, ".td");
    int err = fetch(t, url, td);

    pthread_mutex_lock(&g_lock);
    g_running--;
    pthread_cond_broadcast(&g_slot);
    int report = !t->stop;
    if (report) {
        char *file = full_name(t, "");
        if (err == 0 && rename(td, file) != 0) {
            err = errno;
        }
        free(file);
        t->status = err == 0 ? 3 : 4;
        t->error = err;
        t->speed = 0;
        if (err == 0) {
            t->done = t->size;
        }
        push_event(t);
    }
    pthread_mutex_unlock(&g_lock);
    if (report) {
        notify(env, id);
    }
    free(td);
    free(url);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Stops the task's thread, if any, and waits for it. Called without g_lock. */
static void stop_thread(task_t *t) {
    pthread_mutex_lock(&g_lock);
    int had = t->has_thread;
    pthread_t thread = t->thread;
    t->has_thread = 0;
    t->stop = 1;
    if (t->sock >= 0) {
        shutdown(t->sock, SHUT_RDWR);
    }
    pthread_cond_broadcast(&g_slot);
    pthread_mutex_unlock(&g_lock);
    if (had) {
        pthread_join(thread, NULL);
    }
}

/* Called with g_lock held. */
static void start_thread(task_t *t) {
    t->stop = 0;
    t->status = 0;
    t->has_thread = pthread_create(&t->thread, NULL, worker, t) == 0;
}

static char *dup_string(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return r;
}

static void free_task(task_t *t) {
    free(t->url);
    free(t->path);
    free(t->name);
    free(t->user);
    memset(t, 0, sizeof(task_t));
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_init(JNIEnv *env, jobject thiz,
        jobject context, jobject obj, jstring systemPath, jstring version, jint autoThumbsDown) {
    jclass engine = (*env)->GetObjectClass(env, obj);
    jclass task = (*env)->FindClass(env, "cn/elreza/ko/gm/download/vo/Task");
    if (!task) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    (*env)->GetJavaVM(env, &g_vm);
    g_engine = (*env)->NewGlobalRef(env, obj);
    g_task_class = (*env)->NewGlobalRef(env, task);
    f_last_added = (*env)->GetFieldID(env, engine, "mLastAddedTaskID", "I");
    f_query_result = (*env)->GetFieldID(env, engine, "mQueryTaskResult",
            "Lcn/elreza/ko/gm/download/vo/Task;");
    m_send_message = (*env)->GetMethodID(env, engine, "jniSendMessage", "(II)V");
    m_status_changed = (*env)->GetMethodID(env, engine, "jniTaskStatusChanged", "(III)I");
    m_refresh = (*env)->GetMethodID(env, engine, "jniRefeshTask",
            "(ILjava/lang/String;ILjava/lang/String;JJLjava/lang/String;Ljava/lang/String;)I");
    m_task_new = (*env)->GetMethodID(env, task, "<init>", "()V");
    m_set_id = (*env)->GetMethodID(env, task, "setID", "(I)V");
    m_set_status = (*env)->GetMethodID(env, task, "setStatus", "(I)V");
    m_set_size = (*env)->GetMethodID(env, task, "setFileSize", "(J)V");
    m_set_done = (*env)->GetMethodID(env, task, "setDownloadedSize", "(J)V");
    m_set_speed = (*env)->GetMethodID(env, task, "setDownloadSpeed", "(I)V");
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_setMaxTask(JNIEnv *env, jobject thiz,
        jint maxTask) {
    if (maxTask < 1) {
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    g_max_task = maxTask;
    pthread_cond_broadcast(&g_slot);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_createtask(JNIEnv *env, jobject thiz,
        jstring cid, jstring url, jstring path, jstring name, jlong fileSize, jint type, jstring userData) {
    task_t n = {0};
    n.url = dup_string(env, url);
    n.path = dup_string(env, path);
    n.name = dup_string(env, name);
    n.user = dup_string(env, userData);
    n.size = fileSize;
    n.sock = -1;
    int ret = 0;
    char *file = full_name(&n, "");
    pthread_mutex_lock(&g_lock);
    task_t *slot = NULL;
    for (int i = 0; i < MAX_TASKS && ret == 0; i++) {
        task_t *t = &g_tasks[i];
        if (t->id == 0) {
            slot = slot ? slot : t;
        } else if (strcmp(t->url, n.url) == 0
                || (strcmp(t->path, n.path) == 0 && strcmp(t->name, n.name) == 0)) {
            ret = TASK_ALREADY_EXIST;
        }
    }
    if (ret == 0) {
        if (strncmp(n.url, "http://", 7) != 0 || !n.path[0] || !n.name[0]) {
            ret = INVALID_TASK;
        } else if (access(file, F_OK) == 0) {
            ret = FILE_ALREADY_EXIST;
        } else if (!slot) {
            ret = OUT_OF_MEMORY;
        }
    }
    if (ret == 0) {
        n.id = g_next_id++;
        *slot = n;
        start_thread(slot);
        (*env)->SetIntField(env, thiz, f_last_added, n.id);
    }
    pthread_mutex_unlock(&g_lock);
    free(file);
    if (ret != 0) {
        free_task(&n);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_pausetask(JNIEnv *env, jobject thiz,
        jint taskid) {
    pthread_mutex_lock(&g_lock);
    task_t *t = find(taskid);
    int active = t && (t->status == 0 || t->status == 1);
    pthread_mutex_unlock(&g_lock);
    if (!active) {
        return -1;
    }
    stop_thread(t);
    pthread_mutex_lock(&g_lock);
    t->status = 2;
    t->speed = 0;
    push_event(t);
    pthread_mutex_unlock(&g_lock);
    notify(env, taskid);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_resumetask(JNIEnv *env, jobject thiz,
        jint taskid) {
    pthread_mutex_lock(&g_lock);
    task_t *t = find(taskid);
    int resumable = t && (t->status == 2 || t->status == 4);
    pthread_mutex_unlock(&g_lock);
    if (!resumable) {
        return -1;
    }
    stop_thread(t);
    pthread_mutex_lock(&g_lock);
    start_thread(t);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_destroytask(JNIEnv *env, jobject thiz,
        jint taskid, jboolean bDeleteTempFile) {
    pthread_mutex_lock(&g_lock);
    task_t *t = find(taskid);
    pthread_mutex_unlock(&g_lock);
    if (!t) {
        return -1;
    }
    stop_thread(t);
    pthread_mutex_lock(&g_lock);
    if (bDeleteTempFile) {
        char *td = full_name(t, ".td");
        unlink(td);
        free(td);
    }
    free_task(t);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

static jint query(JNIEnv *env, jobject thiz, jint taskid, int runningOnly) {
    pthread_mutex_lock(&g_lock);
    task_t *t = find(taskid);
    task_t c = {0};
    if (t) {
        c = *t;
    }
    pthread_mutex_unlock(&g_lock);
    if (!t || (runningOnly && c.status != 1)) {
        return -1;
    }
    jobject r = (*env)->NewObject(env, g_task_class, m_task_new);
    (*env)->CallVoidMethod(env, r, m_set_id, c.id);
    (*env)->CallVoidMethod(env, r, m_set_status, c.status);
    (*env)->CallVoidMethod(env, r, m_set_size, (jlong)c.size);
    (*env)->CallVoidMethod(env, r, m_set_done, (jlong)c.done);
    (*env)->CallVoidMethod(env, r, m_set_speed, c.speed);
    (*env)->SetObjectField(env, thiz, f_query_result, r);
    (*env)->DeleteLocalRef(env, r);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_gettaskrunningstatus(JNIEnv *env,
        jobject thiz, jint taskid) {
    return query(env, thiz, taskid, 1);
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_gettaskinfo(JNIEnv *env, jobject thiz,
        jint taskid) {
    return query(env, thiz, taskid, 0);
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_getAllTasks(JNIEnv *env, jobject thiz) {
    task_t copy[MAX_TASKS];
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_TASKS; i++) {
        if (g_tasks[i].id > 0) {
            copy[count] = g_tasks[i];
            copy[count].name = strdup(g_tasks[i].name);
            copy[count].path = strdup(g_tasks[i].path);
            copy[count].user = strdup(g_tasks[i].user);
            count++;
        }
    }
    pthread_mutex_unlock(&g_lock);
    /* jniRefeshTask may call destroytask, so no lock is held while it runs. */
    for (int i = 0; i < count; i++) {
        jstring cid = (*env)->NewStringUTF(env, "");
        jstring name = (*env)->NewStringUTF(env, copy[i].name);
        jstring path = (*env)->NewStringUTF(env, copy[i].path);
        jstring user = (*env)->NewStringUTF(env, copy[i].user);
        (*env)->CallIntMethod(env, thiz, m_refresh, copy[i].id, cid, copy[i].status, name,
                (jlong)copy[i].done, (jlong)copy[i].size, path, user);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, cid);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, path);
        (*env)->DeleteLocalRef(env, user);
        free(copy[i].name);
        free(copy[i].path);
        free(copy[i].user);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_sendMessageHandler(JNIEnv *env,
        jclass clazz, jint pCallback, jint pUserData) {
    if (pCallback != CB_STATUS) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    event_t *e = g_head;
    if (e) {
        g_head = e->next;
        if (!g_head) {
            g_tail = NULL;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (e && g_engine) {
        (*env)->CallIntMethod(env, g_engine, m_status_changed, e->id, e->status, e->error);
    }
    free(e);
}

JNIEXPORT jint JNICALL Java_cn_elreza_ko_gm_download_core_DownloadEngine_uninit(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_TASKS; i++) {
        if (g_tasks[i].id > 0) {
            stop_thread(&g_tasks[i]);
        }
    }
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_TASKS; i++) {
        if (g_tasks[i].id > 0) {
            free_task(&g_tasks[i]);
        }
    }
    while (g_head) {
        event_t *e = g_head;
        g_head = e->next;
        free(e);
    }
    g_tail = NULL;
    g_running = 0;
    pthread_mutex_unlock(&g_lock);
    if (g_engine) {
        (*env)->DeleteGlobalRef(env, g_engine);
        (*env)->DeleteGlobalRef(env, g_task_class);
        g_engine = NULL;
    }
    return 0;
}
