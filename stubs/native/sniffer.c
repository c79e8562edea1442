/*
 * Stand-in for the vendor's native packet sniffer library "sniffer" (libsniffer.so), loaded with
 * System.loadLibrary("sniffer") by com.adventnet.voip.server.qos.Sniffer. This file holds the JNI
 * entry points the Java side declares native:
 *   Sniffer: initializeSniffer, getHeaderSize, getInterfaces, freeByteBuffer, validateArgs,
 *            startSniffer, stopSniffer, updateSniffer, getStats, initProtocolInfo, getProtocolInfo,
 *            lockDataFileToRead;
 *   RegistrationsHandler: lockRegFileToRead;
 *   h323.H323Handler: convertH323RawToAscii.
 * Capture is done with libpcap, live from the interface -i names or from a pcap file when -i names
 * an existing file; engine.c turns packets into data file records and output.c hands the files out.
 */
#include "sniffer.h"

#include <arpa/inet.h>
#include <errno.h>
#include <jni.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <net/if.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#ifdef __linux__
#include <linux/if_packet.h>
#endif

#define JNI_SNIFFER(name) Java_com_adventnet_voip_server_qos_Sniffer_##name

/* ------------------------------------------------------------------ time and logging */

volatile int sn_log_level = LOG_WARN;

int64_t sn_wall_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

int64_t sn_mono_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

void sn_log(int level, const char *fmt, ...)
{
    static const char *names[] = { "ERROR", "WARN", "INFO", "DEBUG" };
    if (level > sn_log_level) {
        return;
    }
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof(msg), fmt, ap);
    va_end(ap);
    time_t now = time(NULL);
    struct tm tm;
    char stamp[32];
    localtime_r(&now, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    fprintf(stderr, "%s sniffer %s: %s\n", stamp, names[level < 0 ? 0 : level > 3 ? 3 : level], msg);
}

/* ------------------------------------------------------------------ configuration */

void sn_config_defaults(sn_config *c)
{
    memset(c, 0, sizeof(*c));
    c->promisc = 1;
    c->rtp_qos = 1;
    c->rtcp_qos = 1;
    c->sip_port = 5060;
    c->skinny_port = 2000;
    c->h225_port = 1720;
    c->cap_size = 65535;
    c->log_level = LOG_WARN;
    c->sip_register = 0;
    c->unmon_value = 60;
    c->timeout_val = -1;
    c->packet_count = -1;
    c->databuf_count = 5;
    c->databuf_size = 1024L * 1024;
    c->regbuf_count = 5;
    c->regbuf_size = 1024L * 1024;
    c->datafile_count = 10;
    c->datafile_size = 10L * 1024 * 1024;
    c->kernel_buffer = 2L * 1024 * 1024;
    c->pro_edition = 0;
}

static int parse_bool(const char *v, int *out)
{
    if (strcasecmp(v, "true") == 0 || strcmp(v, "1") == 0 || strcasecmp(v, "yes") == 0) {
        *out = 1;
        return 0;
    }
    if (strcasecmp(v, "false") == 0 || strcmp(v, "0") == 0 || strcasecmp(v, "no") == 0) {
        *out = 0;
        return 0;
    }
    return -1;
}

static int parse_long(const char *v, long min, long max, long *out)
{
    char *end;
    errno = 0;
    while (*v == ' ') {
        v++;
    }
    long x = strtol(v, &end, 10);
    while (*end == ' ') {
        end++;
    }
    if (errno != 0 || end == v || *end != '\0' || x < min || x > max) {
        return -1;
    }
    *out = x;
    return 0;
}

int sn_config_apply(sn_config *c, char **args, int nargs, char *err, size_t errlen)
{
    for (int i = 0; i < nargs; i++) {
        const char *a = args[i];
        if (a == NULL || a[0] == '\0') {
            continue;
        }
        const char *eq = strchr(a, '=');
        if (a[0] != '-' || eq == NULL) {
            snprintf(err, errlen, "Invalid sniffer argument : %s", a);
            return -1;
        }
        char key[64];
        size_t klen = (size_t) (eq - a);
        if (klen >= sizeof(key)) {
            snprintf(err, errlen, "Invalid sniffer argument : %s", a);
            return -1;
        }
        memcpy(key, a, klen);
        key[klen] = '\0';
        const char *v = eq + 1;
        long x = 0;
        int b = 0;
        int bad = 0;
#define LONGOPT(name, lo, hi, field)                                                                               \
    else if (strcmp(key, name) == 0)                                                                              \
    {                                                                                                              \
        if (parse_long(v, lo, hi, &x) != 0) {                                                                     \
            bad = 1;                                                                                               \
        } else {                                                                                                   \
            c->field = x;                                                                                          \
        }                                                                                                          \
    }
#define BOOLOPT(name, field)                                                                                       \
    else if (strcmp(key, name) == 0)                                                                              \
    {                                                                                                              \
        if (parse_bool(v, &b) != 0) {                                                                             \
            bad = 1;                                                                                               \
        } else {                                                                                                   \
            c->field = b;                                                                                          \
        }                                                                                                          \
    }
        if (strcmp(key, "-i") == 0) {
            if (v[0] == '\0' || strlen(v) >= sizeof(c->iface)) {
                bad = 1;
            } else {
                snprintf(c->iface, sizeof(c->iface), "%s", v);
            }
        } else if (strcmp(key, "-filter") == 0) {
            if (strlen(v) >= sizeof(c->filter)) {
                bad = 1;
            } else {
                snprintf(c->filter, sizeof(c->filter), "%s", v);
            }
        } else if (strcmp(key, "-cap.file") == 0) {
            if (strlen(v) >= sizeof(c->cap_file)) {
                bad = 1;
            } else {
                snprintf(c->cap_file, sizeof(c->cap_file), "%s", v);
            }
        } else if (strcmp(key, "-vqdata.home") == 0) {
            if (strlen(v) >= sizeof(c->vqdata_home)) {
                bad = 1;
            } else {
                snprintf(c->vqdata_home, sizeof(c->vqdata_home), "%s", v);
            }
        }
        BOOLOPT("-p", promisc)
        BOOLOPT("-rtp.qos", rtp_qos)
        BOOLOPT("-rtcp.qos", rtcp_qos)
        BOOLOPT("-sip.register", sip_register)
        BOOLOPT("-pro.edition", pro_edition)
        LONGOPT("-sip.port", 1, 65535, sip_port)
        LONGOPT("-skinny.port", 1, 65535, skinny_port)
        LONGOPT("-h225.port", 1, 65535, h225_port)
        LONGOPT("-cap.size", 68, 262144, cap_size)
        LONGOPT("-log.level", 0, 1000, log_level)
        LONGOPT("-unmon.value", 1, 86400, unmon_value)
        LONGOPT("-timeout.val", 1, 86400, timeout_val)
        LONGOPT("-packet.count", 1, 1000000000L, packet_count)
        LONGOPT("-databuffer.count", 1, 1000, databuf_count)
        LONGOPT("-databuffer.size", 4096, 1024L * 1024 * 1024, databuf_size)
        LONGOPT("-regbuffer.count", 1, 1000, regbuf_count)
        LONGOPT("-regbuffer.size", 4096, 1024L * 1024 * 1024, regbuf_size)
        LONGOPT("-vqdatafile.count", 1, 100000, datafile_count)
        LONGOPT("-vqdatafile.size", SN_MAX_RECORD, 1024L * 1024 * 1024, datafile_size)
        LONGOPT("-kernal.buffer", 0, 1024L * 1024 * 1024, kernel_buffer)
        else
        {
            snprintf(err, errlen, "Unknown sniffer argument : %s", key);
            return -1;
        }
#undef LONGOPT
#undef BOOLOPT
        if (bad) {
            snprintf(err, errlen, "Invalid value for %s : %s", key, v);
            return -1;
        }
    }
    return 0;
}

/* ------------------------------------------------------------------ shared state */

static pthread_once_t g_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond;
static sn_config g_cfg;
static unsigned g_cfg_gen;
static int g_running;
static volatile int g_stop;
static pcap_t *g_handle;
static sn_counts g_totals;

/* Buffers handed to Java as direct ByteBuffers, freed by freeByteBuffer. */
static pthread_mutex_t g_buf_mu = PTHREAD_MUTEX_INITIALIZER;
static void **g_bufs;
static size_t g_nbufs, g_capbufs;

static void init_all(void)
{
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&g_cond, &ca);
    pthread_condattr_destroy(&ca);
    sn_config_defaults(&g_cfg);
    outq_init_once();
}

static void ensure_init(void)
{
    pthread_once(&g_once, init_all);
}

static void cond_wait_ms(pthread_cond_t *c, pthread_mutex_t *m, int ms)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    ts.tv_sec += ms / 1000;
    ts.tv_nsec += (long) (ms % 1000) * 1000000L;
    if (ts.tv_nsec >= 1000000000L) {
        ts.tv_sec++;
        ts.tv_nsec -= 1000000000L;
    }
    pthread_cond_timedwait(c, m, &ts);
}

static void set_log_level(int level)
{
    sn_log_level = level < 0 ? 0 : level;
}

/* ------------------------------------------------------------------ JNI helpers */

static char **java_args(JNIEnv *env, jobjectArray arr, int *n)
{
    *n = 0;
    if (arr == NULL) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, arr);
    char **out = calloc((size_t) len + 1, sizeof(char *));
    if (out == NULL) {
        return NULL;
    }
    for (jsize i = 0; i < len; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
        if (s == NULL) {
            continue;
        }
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (c != NULL) {
            out[(*n)++] = strdup(c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_args(char **args, int n)
{
    for (int i = 0; i < n; i++) {
        free(args[i]);
    }
    free(args);
}

/* Registers a malloc'd block and wraps it as a direct ByteBuffer. */
static jobject owned_buffer(JNIEnv *env, void *data, size_t len)
{
    pthread_mutex_lock(&g_buf_mu);
    if (g_nbufs == g_capbufs) {
        size_t ncap = g_capbufs ? g_capbufs * 2 : 16;
        void **nb = realloc(g_bufs, ncap * sizeof(void *));
        if (nb == NULL) {
            pthread_mutex_unlock(&g_buf_mu);
            free(data);
            return NULL;
        }
        g_bufs = nb;
        g_capbufs = ncap;
    }
    g_bufs[g_nbufs++] = data;
    pthread_mutex_unlock(&g_buf_mu);
    return (*env)->NewDirectByteBuffer(env, data, (jlong) len);
}

typedef struct bytebuf {
    uint8_t *p;
    size_t len, cap;
} bytebuf;

static void bb_put(bytebuf *b, const void *data, size_t n)
{
    if (b->len + n > b->cap) {
        size_t ncap = b->cap ? b->cap * 2 : 1024;
        while (ncap < b->len + n) {
            ncap *= 2;
        }
        uint8_t *np = realloc(b->p, ncap);
        if (np == NULL) {
            return;
        }
        b->p = np;
        b->cap = ncap;
    }
    memcpy(b->p + b->len, data, n);
    b->len += n;
}

/* Java reads these ints with the buffer in native byte order. */
static void bb_int(bytebuf *b, int32_t v)
{
    bb_put(b, &v, 4);
}

static void bb_str(bytebuf *b, const char *s)
{
    if (s == NULL || s[0] == '\0') {
        bb_int(b, 0);
        return;
    }
    int32_t n = (int32_t) strlen(s);
    bb_int(b, n);
    bb_put(b, s, (size_t) n);
}

/* ------------------------------------------------------------------ pcap helpers */

static int is_regular_file(const char *path)
{
    struct stat st;
    return path[0] != '\0' && stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static int interface_exists(const char *name)
{
    pcap_if_t *devs = NULL;
    char err[PCAP_ERRBUF_SIZE];
    int found = 0;
    if (pcap_findalldevs(&devs, err) != 0) {
        return 0;
    }
    for (pcap_if_t *d = devs; d != NULL; d = d->next) {
        if (strcmp(d->name, name) == 0) {
            found = 1;
            break;
        }
    }
    pcap_freealldevs(devs);
    return found;
}

/*
 * Opens the capture source of cfg: the pcap file -i names, or the live interface. Returns NULL
 * with a message; *down is set when the interface exists but is not up.
 */
static pcap_t *open_source(const sn_config *cfg, int *offline, int *down, char *err, size_t errlen)
{
    char perr[PCAP_ERRBUF_SIZE] = "";
    *down = 0;
    *offline = is_regular_file(cfg->iface);
    if (*offline) {
        pcap_t *p = pcap_open_offline_with_tstamp_precision(cfg->iface, PCAP_TSTAMP_PRECISION_MICRO, perr);
        if (p == NULL) {
            snprintf(err, errlen, "Cannot read capture file %s : %s", cfg->iface, perr);
        }
        return p;
    }
    if (cfg->iface[0] == '\0') {
        snprintf(err, errlen, "No interface given (-i)");
        return NULL;
    }
    pcap_t *p = pcap_create(cfg->iface, perr);
    if (p == NULL) {
        snprintf(err, errlen, "Cannot open interface %s : %s", cfg->iface, perr);
        return NULL;
    }
    pcap_set_snaplen(p, cfg->cap_size);
    pcap_set_promisc(p, cfg->promisc);
    pcap_set_timeout(p, 100);
    pcap_set_immediate_mode(p, 1);
    if (cfg->kernel_buffer > 0) {
        pcap_set_buffer_size(p, (int) cfg->kernel_buffer);
    }
    int rc = pcap_activate(p);
    if (rc < 0) {
        *down = rc == PCAP_ERROR_IFACE_NOT_UP;
        snprintf(err, errlen, "Cannot capture on interface %s : %s", cfg->iface,
                 rc == PCAP_ERROR ? pcap_geterr(p) : pcap_statustostr(rc));
        pcap_close(p);
        return NULL;
    }
    if (rc > 0) {
        sn_log(LOG_WARN, "interface %s: %s", cfg->iface, pcap_statustostr(rc));
    }
    if (pcap_setnonblock(p, 1, perr) != 0) {
        sn_log(LOG_WARN, "interface %s: cannot set non-blocking mode: %s", cfg->iface, perr);
    }
    return p;
}

static int apply_filter(pcap_t *p, const sn_config *cfg, int offline, char *err, size_t errlen)
{
    if (cfg->filter[0] == '\0') {
        return 0;
    }
    bpf_u_int32 net = 0, mask = PCAP_NETMASK_UNKNOWN;
    char perr[PCAP_ERRBUF_SIZE];
    if (!offline && pcap_lookupnet(cfg->iface, &net, &mask, perr) != 0) {
        mask = PCAP_NETMASK_UNKNOWN;
    }
    struct bpf_program prog;
    if (pcap_compile(p, &prog, cfg->filter, 1, mask) != 0) {
        snprintf(err, errlen, "Invalid filter expression : %s (%s)", cfg->filter, pcap_geterr(p));
        return -1;
    }
    int rc = pcap_setfilter(p, &prog);
    pcap_freecode(&prog);
    if (rc != 0) {
        snprintf(err, errlen, "Cannot set filter %s : %s", cfg->filter, pcap_geterr(p));
        return -1;
    }
    return 0;
}

/* Waits up to ms for packets on a live handle; returns the poll events (0 on time-out). */
static int wait_readable(pcap_t *p, int ms)
{
    int fd = pcap_get_selectable_fd(p);
    if (fd < 0) {
        usleep((useconds_t) ms * 1000 / 4);
        return 0;
    }
    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    if (poll(&pfd, 1, ms) <= 0) {
        return 0;
    }
    return pfd.revents;
}

/*
 * True when the capture interface has gone down or away: the packet socket reports ENETDOWN (the
 * kernel's notice), or the interface flags lack IFF_UP. "any" has no flags of its own.
 */
static int interface_went_down(pcap_t *p, const char *iface, int revents, int check_flags)
{
    int fd = pcap_get_selectable_fd(p);
    if (fd >= 0 && (revents & (POLLERR | POLLHUP | POLLNVAL))) {
        int soerr = 0;
        socklen_t len = sizeof(soerr);
        if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &len) == 0 &&
            (soerr == ENETDOWN || soerr == ENODEV || soerr == ENXIO)) {
            return 1;
        }
    }
    if (check_flags && strcmp(iface, "any") != 0) {
        struct ifreq ifr;
        memset(&ifr, 0, sizeof(ifr));
        snprintf(ifr.ifr_name, sizeof(ifr.ifr_name), "%s", iface);
        int s = socket(AF_INET, SOCK_DGRAM, 0);
        if (s >= 0) {
            int rc = ioctl(s, SIOCGIFFLAGS, &ifr);
            int e = errno;
            close(s);
            if ((rc == 0 && !(ifr.ifr_flags & IFF_UP)) || (rc != 0 && (e == ENODEV || e == ENXIO))) {
                return 1;
            }
        }
    }
    return 0;
}

typedef struct cap_ctx {
    sn_engine *engine;
    int dlt;
    pcap_dumper_t *dumper;
    long dump_limit;
    long dumped;
} cap_ctx;

static void on_packet(u_char *user, const struct pcap_pkthdr *h, const u_char *bytes)
{
    cap_ctx *c = (cap_ctx *) user;
    if (c->dumper != NULL && (c->dump_limit < 0 || c->dumped < c->dump_limit)) {
        pcap_dump((u_char *) c->dumper, h, bytes);
        c->dumped++;
    }
    engine_packet(c->engine, c->dlt, h, bytes);
}

/* The data directory: -vqdata.home, or $server.home/vqdata/native/ as the Java side computes it. */
static void data_dir(JNIEnv *env, const sn_config *cfg, char *out, size_t outlen)
{
    if (cfg->vqdata_home[0] != '\0') {
        snprintf(out, outlen, "%s", cfg->vqdata_home);
        return;
    }
    out[0] = '\0';
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "server.home");
    jstring val = gp && key ? (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        val = NULL;
    }
    if (val != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, val, NULL);
        if (c != NULL) {
            snprintf(out, outlen, "%s/vqdata/native/", c);
            (*env)->ReleaseStringUTFChars(env, val, c);
        }
    }
}

/* ------------------------------------------------------------------ Sniffer natives */

JNIEXPORT jint JNICALL JNI_SNIFFER(initializeSniffer)(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    ensure_init();
    const char *lvl = getenv("SNIFFER_LOG_LEVEL");
    if (lvl != NULL) {
        set_log_level(atoi(lvl));
    }
    sn_log(LOG_INFO, "initialized (%s)", pcap_lib_version());
    return 0;
}

JNIEXPORT jint JNICALL JNI_SNIFFER(getHeaderSize)(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    return SN_HDR_SIZE;
}

static void add_sockaddr_str(bytebuf *b, const struct sockaddr *sa)
{
    char s[INET6_ADDRSTRLEN] = "";
    if (sa != NULL) {
        if (sa->sa_family == AF_INET) {
            inet_ntop(AF_INET, &((const struct sockaddr_in *) sa)->sin_addr, s, sizeof(s));
        } else if (sa->sa_family == AF_INET6) {
            inet_ntop(AF_INET6, &((const struct sockaddr_in6 *) sa)->sin6_addr, s, sizeof(s));
        }
    }
    bb_str(b, s);
}

static void interface_mac(const pcap_if_t *d, char *out, size_t outlen)
{
    out[0] = '\0';
#ifdef __linux__
    for (const pcap_addr_t *a = d->addresses; a != NULL; a = a->next) {
        if (a->addr != NULL && a->addr->sa_family == AF_PACKET) {
            const struct sockaddr_ll *ll = (const struct sockaddr_ll *) a->addr;
            if (ll->sll_halen == 6) {
                snprintf(out, outlen, "%02x:%02x:%02x:%02x:%02x:%02x", ll->sll_addr[0], ll->sll_addr[1],
                         ll->sll_addr[2], ll->sll_addr[3], ll->sll_addr[4], ll->sll_addr[5]);
                return;
            }
        }
    }
#endif
    char path[512];
    snprintf(path, sizeof(path), "/sys/class/net/%s/address", d->name);
    FILE *f = fopen(path, "r");
    if (f != NULL) {
        if (fgets(out, (int) outlen, f) == NULL) {
            out[0] = '\0';
        }
        fclose(f);
        out[strcspn(out, "\r\n")] = '\0';
    }
}

JNIEXPORT jobject JNICALL JNI_SNIFFER(getInterfaces)(JNIEnv *env, jobject self)
{
    (void) self;
    ensure_init();
    bytebuf b = { 0 };
    pcap_if_t *devs = NULL;
    char err[PCAP_ERRBUF_SIZE] = "";
    if (pcap_findalldevs(&devs, err) != 0) {
        char msg[PCAP_ERRBUF_SIZE + 64];
        snprintf(msg, sizeof(msg), "Unable to list the network interfaces : %s", err);
        bb_int(&b, -1);
        bb_str(&b, msg);
    } else {
        int n = 0;
        for (pcap_if_t *d = devs; d != NULL; d = d->next) {
            n++;
        }
        bb_int(&b, 0);
        bb_int(&b, n);
        for (pcap_if_t *d = devs; d != NULL; d = d->next) {
            bb_str(&b, d->name);
            bb_str(&b, d->description);
            bb_int(&b, (d->flags & PCAP_IF_LOOPBACK) ? 1 : 0);
            int naddr = 0;
            for (pcap_addr_t *a = d->addresses; a != NULL; a = a->next) {
                if (a->addr != NULL && (a->addr->sa_family == AF_INET || a->addr->sa_family == AF_INET6)) {
                    naddr++;
                }
            }
            bb_int(&b, naddr);
            for (pcap_addr_t *a = d->addresses; a != NULL; a = a->next) {
                if (a->addr != NULL && (a->addr->sa_family == AF_INET || a->addr->sa_family == AF_INET6)) {
                    add_sockaddr_str(&b, a->addr);
                    add_sockaddr_str(&b, a->netmask);
                    add_sockaddr_str(&b, a->broadaddr);
                    add_sockaddr_str(&b, a->dstaddr);
                }
            }
            char mac[64];
            interface_mac(d, mac, sizeof(mac));
            bb_str(&b, mac);
        }
        pcap_freealldevs(devs);
    }
    if (b.p == NULL) {
        return NULL;
    }
    return owned_buffer(env, b.p, b.len);
}

JNIEXPORT jint JNICALL JNI_SNIFFER(freeByteBuffer)(JNIEnv *env, jobject self, jobject buffer)
{
    (void) self;
    if (buffer == NULL) {
        return -1;
    }
    void *addr = (*env)->GetDirectBufferAddress(env, buffer);
    if (addr == NULL) {
        return -1;
    }
    int found = 0;
    pthread_mutex_lock(&g_buf_mu);
    for (size_t i = 0; i < g_nbufs; i++) {
        if (g_bufs[i] == addr) {
            g_bufs[i] = g_bufs[--g_nbufs];
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&g_buf_mu);
    if (!found) {
        return -1; /* not ours, or freed already */
    }
    free(addr);
    return 0;
}

static void validate(const sn_config *c, char *err, size_t errlen)
{
    err[0] = '\0';
    int offline = 0;
    if (c->iface[0] != '\0') {
        offline = is_regular_file(c->iface);
        if (!offline && !interface_exists(c->iface)) {
            snprintf(err, errlen, "Invalid interface : %s", c->iface);
            return;
        }
    }
    if (c->filter[0] != '\0') {
        pcap_t *p = NULL;
        char perr[PCAP_ERRBUF_SIZE];
        if (offline) {
            p = pcap_open_offline(c->iface, perr);
        }
        if (p == NULL) {
            /* Syntax and meaning are checked for Ethernet; startSniffer copes with other link types. */
            p = pcap_open_dead(DLT_EN10MB, c->cap_size);
        }
        struct bpf_program prog;
        if (pcap_compile(p, &prog, c->filter, 1, PCAP_NETMASK_UNKNOWN) != 0) {
            snprintf(err, errlen, "Invalid filter expression : %s (%s)", c->filter, pcap_geterr(p));
        } else {
            pcap_freecode(&prog);
        }
        pcap_close(p);
    }
}

JNIEXPORT jstring JNICALL JNI_SNIFFER(validateArgs)(JNIEnv *env, jobject self, jobjectArray jargs)
{
    (void) self;
    ensure_init();
    int n = 0;
    char **args = java_args(env, jargs, &n);
    sn_config c;
    char err[2048] = "";
    pthread_mutex_lock(&g_mu);
    c = g_cfg;
    pthread_mutex_unlock(&g_mu);
    if (sn_config_apply(&c, args, n, err, sizeof(err)) == 0) {
        validate(&c, err, sizeof(err));
    }
    free_args(args, n);
    return (*env)->NewStringUTF(env, err[0] ? err : "SUCCESS");
}

JNIEXPORT jint JNICALL JNI_SNIFFER(updateSniffer)(JNIEnv *env, jobject self, jobjectArray jargs)
{
    (void) self;
    ensure_init();
    int n = 0;
    char **args = java_args(env, jargs, &n);
    char err[2048] = "";
    int rc;
    pthread_mutex_lock(&g_mu);
    sn_config c = g_cfg;
    rc = sn_config_apply(&c, args, n, err, sizeof(err));
    if (rc == 0) {
        g_cfg = c;
        g_cfg_gen++;
        set_log_level(c.log_level);
    }
    pthread_mutex_unlock(&g_mu);
    free_args(args, n);
    if (rc != 0) {
        sn_log(LOG_ERR, "update rejected: %s", err);
        return -1;
    }
    sn_log(LOG_INFO, "settings updated");
    return 0;
}

JNIEXPORT jint JNICALL JNI_SNIFFER(startSniffer)(JNIEnv *env, jobject self, jobjectArray jargs)
{
    (void) self;
    ensure_init();
    int n = 0;
    char **args = java_args(env, jargs, &n);
    char err[2048] = "";
    sn_config cfg;
    unsigned gen;

    pthread_mutex_lock(&g_mu);
    if (g_running) {
        pthread_mutex_unlock(&g_mu);
        free_args(args, n);
        sn_log(LOG_ERR, "capture is already running");
        return -1;
    }
    cfg = g_cfg;
    if (sn_config_apply(&cfg, args, n, err, sizeof(err)) != 0) {
        pthread_mutex_unlock(&g_mu);
        free_args(args, n);
        sn_log(LOG_ERR, "cannot start: %s", err);
        return -1;
    }
    g_cfg = cfg;
    gen = ++g_cfg_gen;
    g_running = 1;
    g_stop = 0;
    memset(&g_totals, 0, sizeof(g_totals));
    set_log_level(cfg.log_level);
    pthread_mutex_unlock(&g_mu);
    free_args(args, n);

    char dir[PATH_MAX];
    data_dir(env, &cfg, dir, sizeof(dir));
    outq_configure(&sn_data_out, dir, cfg.datafile_size, cfg.datafile_count, (size_t) cfg.databuf_size);
    outq_configure(&sn_reg_out, dir, cfg.datafile_size, cfg.datafile_count, (size_t) cfg.regbuf_size);

    int offline = 0, down = 0, ret = 0;
    pcap_t *p = open_source(&cfg, &offline, &down, err, sizeof(err));
    if (p == NULL) {
        sn_log(LOG_ERR, "%s", err);
        ret = down ? -2 : -1;
    } else if (apply_filter(p, &cfg, offline, err, sizeof(err)) != 0) {
        /* validateArgs compiled it for Ethernet; another link type may not know every keyword */
        sn_log(LOG_WARN, "%s; capturing without the filter", err);
    }

    sn_engine *e = NULL;
    if (p != NULL) {
        e = engine_new(&cfg, 1, 0, &g_stop);
        if (e == NULL) {
            ret = -1;
        }
    }
    if (p != NULL && e != NULL) {
        cap_ctx ctx = { .engine = e, .dlt = pcap_datalink(p), .dumper = NULL, .dump_limit = -1 };
        pthread_mutex_lock(&g_mu);
        g_handle = p;
        pthread_mutex_unlock(&g_mu);
        sn_log(LOG_INFO, "capture started on %s%s, data in %s", cfg.iface, offline ? " (file)" : "", dir);
        int64_t last_flag_check = sn_mono_us();
        if (!offline) {
            engine_idle(e, sn_wall_us());
        }
        while (!g_stop) {
            pthread_mutex_lock(&g_mu);
            if (gen != g_cfg_gen) {
                gen = g_cfg_gen;
                cfg = g_cfg;
                engine_set_config(e, &cfg);
            }
            pthread_mutex_unlock(&g_mu);
            int r;
            if (offline) {
                r = pcap_dispatch(p, 512, on_packet, (u_char *) &ctx);
                if (r == 0 || r == PCAP_ERROR) {
                    if (r == PCAP_ERROR) {
                        sn_log(LOG_ERR, "reading %s: %s", cfg.iface, pcap_geterr(p));
                    }
                    /* End of the file: report what is left, then wait for stopSniffer. */
                    engine_finish(e);
                    outq_publish(&sn_data_out);
                    outq_publish(&sn_reg_out);
                    sn_log(LOG_INFO, "end of capture file %s; waiting for stop", cfg.iface);
                    pthread_mutex_lock(&g_mu);
                    engine_counts(e, &g_totals);
                    while (!g_stop) {
                        cond_wait_ms(&g_cond, &g_mu, 500);
                    }
                    pthread_mutex_unlock(&g_mu);
                    break;
                }
            } else {
                int ev = wait_readable(p, 200);
                r = pcap_dispatch(p, -1, on_packet, (u_char *) &ctx);
                if (r == PCAP_ERROR) {
                    sn_log(LOG_ERR, "capture on %s failed: %s", cfg.iface, pcap_geterr(p));
                    ret = -2;
                    break;
                }
                int64_t mono = sn_mono_us();
                int check_flags = mono - last_flag_check >= 1000000;
                if (check_flags) {
                    last_flag_check = mono;
                }
                if (interface_went_down(p, cfg.iface, ev, check_flags)) {
                    sn_log(LOG_ERR, "interface %s went down", cfg.iface);
                    ret = -2;
                    break;
                }
                engine_idle(e, sn_wall_us());
            }
            outq_publish_if_older(&sn_data_out, 1000000);
            outq_publish_if_older(&sn_reg_out, 1000000);
            pthread_mutex_lock(&g_mu);
            engine_counts(e, &g_totals);
            pthread_mutex_unlock(&g_mu);
        }
    }
    outq_publish(&sn_data_out);
    outq_publish(&sn_reg_out);
    engine_free(e);
    pthread_mutex_lock(&g_mu);
    g_handle = NULL;
    if (p != NULL) {
        pcap_close(p);
    }
    g_running = 0;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    sn_log(LOG_INFO, "capture ended (%d)", ret);
    return ret;
}

JNIEXPORT jint JNICALL JNI_SNIFFER(stopSniffer)(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    ensure_init();
    int rc = 0;
    pthread_mutex_lock(&g_mu);
    if (g_running) {
        g_stop = 1;
        if (g_handle != NULL) {
            pcap_breakloop(g_handle);
        }
        pthread_cond_broadcast(&g_cond);
        outq_wake(&sn_data_out);
        int64_t deadline = sn_mono_us() + 15 * 1000000LL;
        while (g_running && sn_mono_us() < deadline) {
            cond_wait_ms(&g_cond, &g_mu, 200);
            outq_wake(&sn_data_out);
        }
        rc = g_running ? -1 : 0;
    }
    pthread_mutex_unlock(&g_mu);
    return rc;
}

static jobject direct_java_buffer(JNIEnv *env, jint size)
{
    jclass bbc = (*env)->FindClass(env, "java/nio/ByteBuffer");
    if (bbc == NULL) {
        return NULL;
    }
    jmethodID alloc = (*env)->GetStaticMethodID(env, bbc, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    if (alloc == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, bbc, alloc, size);
}

JNIEXPORT jobject JNICALL JNI_SNIFFER(getStats)(JNIEnv *env, jobject self)
{
    (void) self;
    ensure_init();
    /* A JVM-owned buffer: no caller frees this one. */
    jobject buf = direct_java_buffer(env, 40);
    if (buf == NULL) {
        return NULL;
    }
    int32_t *v = (*env)->GetDirectBufferAddress(env, buf);
    pthread_mutex_lock(&g_mu);
    /* octets and packets of IP, SIP, RTP, RTCP and Skinny */
    for (int i = CNT_IP; i <= CNT_SKINNY; i++) {
        v[2 * i] = (int32_t) (uint32_t) g_totals.oct[i];
        v[2 * i + 1] = (int32_t) (uint32_t) g_totals.pkt[i];
    }
    pthread_mutex_unlock(&g_mu);
    return buf;
}

JNIEXPORT jint JNICALL JNI_SNIFFER(initProtocolInfo)(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    ensure_init();
    /* Checks that interfaces can be listed; returns how many there are, or -1. */
    pcap_if_t *devs = NULL;
    char err[PCAP_ERRBUF_SIZE];
    if (pcap_findalldevs(&devs, err) != 0) {
        sn_log(LOG_ERR, "protocol detection: %s", err);
        return -1;
    }
    int n = 0;
    for (pcap_if_t *d = devs; d != NULL; d = d->next) {
        n++;
    }
    pcap_freealldevs(devs);
    return n;
}

JNIEXPORT jobject JNICALL JNI_SNIFFER(getProtocolInfo)(JNIEnv *env, jobject self, jobjectArray jargs)
{
    (void) self;
    ensure_init();
    int n = 0;
    char **args = java_args(env, jargs, &n);
    char err[2048] = "";
    sn_config cfg;
    pthread_mutex_lock(&g_mu);
    cfg = g_cfg;
    pthread_mutex_unlock(&g_mu);
    /* capture-file options belong to this call only */
    cfg.cap_file[0] = '\0';
    cfg.timeout_val = -1;
    cfg.packet_count = -1;
    int status = -1;
    sn_counts counts;
    memset(&counts, 0, sizeof(counts));

    if (sn_config_apply(&cfg, args, n, err, sizeof(err)) != 0) {
        sn_log(LOG_ERR, "protocol detection: %s", err);
    } else {
        int offline = 0, down = 0;
        pcap_t *p = open_source(&cfg, &offline, &down, err, sizeof(err));
        if (p == NULL) {
            sn_log(LOG_WARN, "protocol detection: %s", err);
        } else if (apply_filter(p, &cfg, offline, err, sizeof(err)) != 0 && cfg.cap_file[0] != '\0') {
            sn_log(LOG_ERR, "packet capture: %s", err);
            pcap_close(p);
        } else {
            if (err[0] != '\0') {
                /* as in startSniffer: a link type that lacks a filter keyword is counted unfiltered */
                sn_log(LOG_WARN, "protocol detection: %s; counting without the filter", err);
            }
            cap_ctx ctx = { .dlt = pcap_datalink(p), .dump_limit = cfg.packet_count };
            int ok = 1;
            if (cfg.cap_file[0] != '\0') {
                ctx.dumper = pcap_dump_open(p, cfg.cap_file);
                if (ctx.dumper == NULL) {
                    sn_log(LOG_ERR, "cannot write %s: %s", cfg.cap_file, pcap_geterr(p));
                    ok = 0;
                }
            }
            ctx.engine = ok ? engine_new(&cfg, 0, 1, NULL) : NULL;
            if (ctx.engine != NULL) {
                int secs = cfg.timeout_val > 0 ? cfg.timeout_val : (ctx.dumper != NULL ? 30 : 10);
                int64_t deadline = sn_mono_us() + (int64_t) secs * 1000000LL;
                while (sn_mono_us() < deadline) {
                    if (ctx.dumper != NULL && ctx.dump_limit > 0 && ctx.dumped >= ctx.dump_limit) {
                        break;
                    }
                    int r;
                    if (offline) {
                        r = pcap_dispatch(p, 512, on_packet, (u_char *) &ctx);
                        if (r == 0) {
                            break;
                        }
                    } else {
                        wait_readable(p, 100);
                        r = pcap_dispatch(p, -1, on_packet, (u_char *) &ctx);
                    }
                    if (r == PCAP_ERROR) {
                        sn_log(LOG_WARN, "protocol detection on %s: %s", cfg.iface, pcap_geterr(p));
                        ok = 0;
                        break;
                    }
                }
                engine_counts(ctx.engine, &counts);
                engine_free(ctx.engine);
                status = ok ? 0 : -1;
            }
            if (ctx.dumper != NULL) {
                pcap_dump_flush(ctx.dumper);
                pcap_dump_close(ctx.dumper);
                sn_log(LOG_INFO, "wrote %ld packets to %s", ctx.dumped, cfg.cap_file);
            }
            pcap_close(p);
        }
    }
    free_args(args, n);
    int32_t *v = malloc(6 * sizeof(int32_t));
    if (v == NULL) {
        return NULL;
    }
    v[0] = status;
    v[1] = (int32_t) counts.pkt[CNT_SIP];
    v[2] = (int32_t) counts.pkt[CNT_SKINNY];
    v[3] = (int32_t) counts.pkt[CNT_RTP];
    v[4] = (int32_t) counts.pkt[CNT_RTCP];
    v[5] = (int32_t) counts.pkt[CNT_H323];
    return owned_buffer(env, v, 6 * sizeof(int32_t));
}

static jstring index_string(JNIEnv *env, long idx)
{
    if (idx < 0) {
        return NULL;
    }
    char s[32];
    snprintf(s, sizeof(s), "%ld", idx);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL JNI_SNIFFER(lockDataFileToRead)(JNIEnv *env, jobject self)
{
    (void) self;
    ensure_init();
    return index_string(env, outq_take(&sn_data_out, 1000));
}

/* ------------------------------------------------------------------ other classes */

JNIEXPORT jstring JNICALL Java_com_adventnet_voip_server_qos_RegistrationsHandler_lockRegFileToRead(JNIEnv *env,
                                                                                                   jobject self)
{
    (void) self;
    ensure_init();
    return index_string(env, outq_take(&sn_reg_out, 1000));
}

/*
 * The raw bytes of an H.323 message as text for the call flow view: a title line and an offset /
 * hex / ASCII dump. Null for no bytes (the caller then shows plain hex).
 */
JNIEXPORT jstring JNICALL Java_com_adventnet_voip_server_qos_h323_H323Handler_convertH323RawToAscii(JNIEnv *env,
                                                                                                   jobject self,
                                                                                                   jbyteArray raw,
                                                                                                   jint type)
{
    (void) self;
    if (raw == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, raw);
    if (n <= 0) {
        return NULL;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, raw, NULL);
    if (b == NULL) {
        return NULL;
    }
    size_t cap = 64 + ((size_t) n / 16 + 1) * 80;
    char *out = malloc(cap);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, raw, b, JNI_ABORT);
        return NULL;
    }
    size_t len = (size_t) snprintf(out, cap, "H.323 message type %d, %d bytes\n", (int) type, (int) n);
    for (jsize off = 0; off < n; off += 16) {
        len += (size_t) snprintf(out + len, cap - len, "%04x  ", (unsigned) off);
        for (int k = 0; k < 16; k++) {
            if (off + k < n) {
                len += (size_t) snprintf(out + len, cap - len, "%02x ", (unsigned) (uint8_t) b[off + k]);
            } else {
                len += (size_t) snprintf(out + len, cap - len, "   ");
            }
        }
        len += (size_t) snprintf(out + len, cap - len, " ");
        for (int k = 0; k < 16 && off + k < n; k++) {
            uint8_t c = (uint8_t) b[off + k];
            out[len++] = (c >= 0x20 && c < 0x7f) ? (char) c : '.';
        }
        out[len++] = '\n';
        out[len] = '\0';
    }
    (*env)->ReleaseByteArrayElements(env, raw, b, JNI_ABORT);
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    return s;
}
