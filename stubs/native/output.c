/*
 * Stand-in for the vendor's native packet sniffer library "sniffer": the data and registrations
 * file queues. The capture thread appends complete records to ${vqdata.home}datafile<n> (or
 * regfile<n>); a file is handed to the Java readers (lockDataFileToRead / lockRegFileToRead) only
 * after it is closed, oldest first, and Java deletes it after processing.
 */
#include "sniffer.h"

#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

sn_outq sn_data_out = { .prefix = "datafile", .block_when_full = 1 };
sn_outq sn_reg_out = { .prefix = "regfile", .block_when_full = 0 };

static pthread_once_t outq_once = PTHREAD_ONCE_INIT;

static void outq_init_one(sn_outq *q)
{
    pthread_condattr_t ca;
    pthread_mutex_init(&q->mu, NULL);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&q->ready, &ca);
    pthread_cond_init(&q->space, &ca);
    pthread_condattr_destroy(&ca);
    q->max_bytes = 10L * 1024 * 1024;
    q->max_files = 10;
}

static void outq_init_all(void)
{
    outq_init_one(&sn_data_out);
    outq_init_one(&sn_reg_out);
}

void outq_init_once(void)
{
    pthread_once(&outq_once, outq_init_all);
}

static void deadline_in(struct timespec *ts, int ms)
{
    clock_gettime(CLOCK_MONOTONIC, ts);
    ts->tv_sec += ms / 1000;
    ts->tv_nsec += (long) (ms % 1000) * 1000000L;
    if (ts->tv_nsec >= 1000000000L) {
        ts->tv_sec++;
        ts->tv_nsec -= 1000000000L;
    }
}

void outq_configure(sn_outq *q, const char *dir, long max_bytes, long max_files, size_t iobuf_size)
{
    /* Only the capture thread writes; it calls this before its first record. */
    if (q->cur != NULL) {
        outq_publish(q);
    }
    snprintf(q->dir, sizeof(q->dir), "%s", dir);
    q->max_bytes = max_bytes > 0 ? max_bytes : 10L * 1024 * 1024;
    q->max_files = max_files > 0 ? max_files : 10;
    if (iobuf_size < 4096) {
        iobuf_size = 4096;
    }
    if (iobuf_size > 64L * 1024 * 1024) {
        iobuf_size = 64L * 1024 * 1024;
    }
    if (q->iobuf_size != iobuf_size) {
        free(q->iobuf);
        q->iobuf = malloc(iobuf_size);
        q->iobuf_size = q->iobuf ? iobuf_size : 0;
    }
}

static void queue_push(sn_outq *q, long idx)
{
    if (q->qlen == q->qcap) {
        int ncap = q->qcap ? q->qcap * 2 : 16;
        long *nq = malloc(sizeof(long) * (size_t) ncap);
        if (nq == NULL) {
            sn_log(LOG_ERR, "out of memory queueing %s%ld", q->prefix, idx);
            return;
        }
        for (int i = 0; i < q->qlen; i++) {
            nq[i] = q->queue[(q->qhead + i) % q->qcap];
        }
        free(q->queue);
        q->queue = nq;
        q->qcap = ncap;
        q->qhead = 0;
    }
    q->queue[(q->qhead + q->qlen) % q->qcap] = idx;
    q->qlen++;
}

static long queue_pop(sn_outq *q)
{
    long idx = q->queue[q->qhead];
    q->qhead = (q->qhead + 1) % q->qcap;
    q->qlen--;
    return idx;
}

void outq_publish(sn_outq *q)
{
    if (q->cur == NULL) {
        return;
    }
    if (fclose(q->cur) != 0) {
        sn_log(LOG_ERR, "closing %s%s%ld failed: %s", q->dir, q->prefix, q->cur_index, strerror(errno));
    }
    q->cur = NULL;
    pthread_mutex_lock(&q->mu);
    queue_push(q, q->cur_index);
    pthread_cond_broadcast(&q->ready);
    pthread_mutex_unlock(&q->mu);
    sn_log(LOG_DEBUG, "published %s%ld (%ld records, %ld bytes)", q->prefix, q->cur_index,
           q->cur_records, q->cur_bytes);
}

void outq_publish_if_older(sn_outq *q, int64_t age_us)
{
    if (q->cur != NULL && sn_mono_us() - q->cur_opened_us >= age_us) {
        outq_publish(q);
    }
}

/* Makes room for one more pending file. Returns 0, or -1 when stopped while waiting. */
static int wait_for_room(sn_outq *q, volatile int *stop)
{
    pthread_mutex_lock(&q->mu);
    while (q->qlen >= q->max_files) {
        if (!q->block_when_full) {
            /* Nobody may be reading registrations files: the oldest pending one is dropped. */
            long old = queue_pop(q);
            char path[PATH_MAX + 32];
            snprintf(path, sizeof(path), "%s%s%ld", q->dir, q->prefix, old);
            unlink(path);
            sn_log(LOG_WARN, "%s queue full, dropped unread %s", q->prefix, path);
            continue;
        }
        if (stop != NULL && *stop) {
            pthread_mutex_unlock(&q->mu);
            return -1;
        }
        struct timespec ts;
        deadline_in(&ts, 200);
        pthread_cond_timedwait(&q->space, &q->mu, &ts);
    }
    pthread_mutex_unlock(&q->mu);
    return 0;
}

static int open_next(sn_outq *q, volatile int *stop)
{
    if (wait_for_room(q, stop) != 0) {
        return -1;
    }
    char path[PATH_MAX + 32];
    long idx = q->next_index++;
    snprintf(path, sizeof(path), "%s%s%ld", q->dir, q->prefix, idx);
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd < 0 && errno == ENOENT && q->dir[0] != '\0') {
        /* The Java side creates the directory; make it if it is gone. */
        char dir[PATH_MAX];
        snprintf(dir, sizeof(dir), "%s", q->dir);
        size_t n = strlen(dir);
        if (n > 1 && dir[n - 1] == '/') {
            dir[n - 1] = '\0';
        }
        mkdir(dir, 0755);
        fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    }
    if (fd < 0) {
        sn_log(LOG_ERR, "cannot create %s: %s", path, strerror(errno));
        return -1;
    }
    q->cur = fdopen(fd, "wb");
    if (q->cur == NULL) {
        close(fd);
        return -1;
    }
    if (q->iobuf != NULL) {
        setvbuf(q->cur, q->iobuf, _IOFBF, q->iobuf_size);
    }
    q->cur_index = idx;
    q->cur_bytes = 0;
    q->cur_records = 0;
    q->cur_opened_us = sn_mono_us();
    return 0;
}

int outq_write(sn_outq *q, const uint8_t *rec, size_t len, volatile int *stop)
{
    if (q->cur == NULL && open_next(q, stop) != 0) {
        return -1;
    }
    if (fwrite(rec, 1, len, q->cur) != len) {
        /* A short write would leave a truncated record: drop this file's index from use. */
        sn_log(LOG_ERR, "write to %s%ld failed: %s", q->prefix, q->cur_index, strerror(errno));
        fclose(q->cur);
        q->cur = NULL;
        return -1;
    }
    q->cur_bytes += (long) len;
    q->cur_records++;
    if (q->cur_bytes >= q->max_bytes) {
        outq_publish(q);
    }
    return 0;
}

long outq_take(sn_outq *q, int timeout_ms)
{
    long idx = -1;
    struct timespec ts;
    deadline_in(&ts, timeout_ms);
    pthread_mutex_lock(&q->mu);
    while (q->qlen == 0) {
        if (pthread_cond_timedwait(&q->ready, &q->mu, &ts) == ETIMEDOUT) {
            break;
        }
    }
    if (q->qlen > 0) {
        idx = queue_pop(q);
        pthread_cond_broadcast(&q->space);
    }
    pthread_mutex_unlock(&q->mu);
    return idx;
}

void outq_wake(sn_outq *q)
{
    pthread_mutex_lock(&q->mu);
    pthread_cond_broadcast(&q->space);
    pthread_mutex_unlock(&q->mu);
}
