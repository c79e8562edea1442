/*
 * Stand-in for the vendor's native packet sniffer library "sniffer" (libsniffer.so), loaded over JNI
 * by com.adventnet.voip.server.qos.Sniffer. Shared declarations of the capture engine (engine.c),
 * the data/registration file queues (output.c) and the JNI entry points (sniffer.c).
 *
 * The contract (argument list, data file records, buffers) is the one the Java callers read:
 * Sniffer.java, RegistrationsHandler.java, SniffPackHdr.java and the rtcp package.
 */
#ifndef SNIFFER_STANDIN_H
#define SNIFFER_STANDIN_H

#include <limits.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>

#include <pcap/pcap.h>

/* Size of the record header that precedes every record body in a data file. */
#define SN_HDR_SIZE 40
/* Java reads records through a 4096-byte buffer, so header plus body must fit in it. */
#define SN_MAX_RECORD 4096
#define SN_MAX_BODY (SN_MAX_RECORD - SN_HDR_SIZE)

/* Record types, as processFile and RegistrationsHandler switch on them. */
#define REC_RTCP_SR 200
#define REC_RTCP_RR 201
#define REC_RTCP_SDES 202
#define REC_RTCP_BYE 203
#define REC_STREAM_STOPPED 999
#define REC_SIP_REQUEST 2000
#define REC_SIP_RESPONSE 3000
#define REC_REG_REQUEST 2200
#define REC_REG_RESPONSE 3300
#define REC_RTP 4000
#define REC_OWN_SR 5200
#define REC_TRAFFIC 9000

/* Log levels of sn_log; the -log.level option sets the most verbose one printed. */
#define LOG_ERR 0
#define LOG_WARN 1
#define LOG_INFO 2
#define LOG_DEBUG 3

/* Options given as "-key=value"; options absent from a later list keep their earlier value. */
typedef struct sn_config {
    char iface[PATH_MAX];       /* -i: interface name, or a pcap file to read */
    int promisc;                /* -p */
    int rtp_qos;                /* -rtp.qos: measure RTP, write own sender reports (5200) */
    int rtcp_qos;               /* -rtcp.qos: pass the endpoints' RTCP packets (200-203) */
    int sip_port;               /* -sip.port */
    int skinny_port;            /* -skinny.port (counted only) */
    int h225_port;              /* -h225.port (counted only) */
    char filter[2048];          /* -filter: BPF expression */
    int cap_size;               /* -cap.size: snap length */
    int log_level;              /* -log.level */
    int sip_register;           /* -sip.register: REGISTER traffic goes to regfiles */
    int unmon_value;            /* -unmon.value: seconds of RTP silence before a 999 record */
    char cap_file[PATH_MAX];    /* -cap.file: pcap written by getProtocolInfo */
    int timeout_val;            /* -timeout.val: seconds of getProtocolInfo, -1 unset */
    long packet_count;          /* -packet.count: packets written to -cap.file, -1 unset */
    char vqdata_home[PATH_MAX]; /* -vqdata.home: directory of datafile<n> and regfile<n> */
    long databuf_count;         /* -databuffer.count */
    long databuf_size;          /* -databuffer.size: stdio buffer of a data file */
    long regbuf_count;          /* -regbuffer.count */
    long regbuf_size;           /* -regbuffer.size: stdio buffer of a registrations file */
    long datafile_count;        /* -vqdatafile.count: complete files waiting at most */
    long datafile_size;         /* -vqdatafile.size: a file is closed at this size */
    long kernel_buffer;         /* -kernal.buffer: capture buffer in bytes */
    int pro_edition;            /* -pro.edition: Skinny/H.323 records; never written here */
} sn_config;

void sn_config_defaults(sn_config *cfg);
/* Applies "-key=value" arguments to cfg. Returns 0, or -1 with a message in err. */
int sn_config_apply(sn_config *cfg, char **args, int nargs, char *err, size_t errlen);

extern volatile int sn_log_level;
void sn_log(int level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

int64_t sn_wall_us(void);
int64_t sn_mono_us(void);

/* ---- output.c: queues of complete datafile<n> / regfile<n> files ---- */

typedef struct sn_outq {
    const char *prefix;     /* "datafile" or "regfile" */
    int block_when_full;    /* data files wait for the reader; registrations files drop the oldest */
    pthread_mutex_t mu;
    pthread_cond_t ready;   /* a file was published */
    pthread_cond_t space;   /* a file was taken */
    long *queue;            /* indices of complete files, oldest first */
    int qhead, qlen, qcap;
    long next_index;
    /* Writer side, used only by the capture thread. */
    char dir[PATH_MAX];
    FILE *cur;
    long cur_index;
    long cur_bytes;
    long cur_records;
    int64_t cur_opened_us;  /* monotonic time the current file got its first record */
    char *iobuf;
    size_t iobuf_size;
    long max_bytes;
    long max_files;
} sn_outq;

extern sn_outq sn_data_out;
extern sn_outq sn_reg_out;

void outq_init_once(void);
/* Sets directory and limits for the writer. */
void outq_configure(sn_outq *q, const char *dir, long max_bytes, long max_files, size_t iobuf_size);
/* Appends one complete record (header and body). Returns 0, or -1 if dropped. */
int outq_write(sn_outq *q, const uint8_t *rec, size_t len, volatile int *stop);
/* Closes the file being written, if it holds records, and hands it to the reader. */
void outq_publish(sn_outq *q);
/* Publishes the current file when it has been open for at least age_us. */
void outq_publish_if_older(sn_outq *q, int64_t age_us);
/* Takes the index of the oldest complete file, waiting up to timeout_ms; -1 if none. */
long outq_take(sn_outq *q, int timeout_ms);
/* Wakes writers waiting for space (used by stopSniffer). */
void outq_wake(sn_outq *q);

/* ---- engine.c: decoding, classification, streams and records ---- */

/* Cumulative octet/packet counters, in the order of the 9000 record. */
enum { CNT_IP, CNT_SIP, CNT_RTP, CNT_RTCP, CNT_SKINNY, CNT_H323, CNT_N };

typedef struct sn_counts {
    uint64_t oct[CNT_N];
    uint64_t pkt[CNT_N];
} sn_counts;

typedef struct sn_engine sn_engine;

/*
 * emit: write records to sn_data_out / sn_reg_out (capture); 0 only counts (protocol detection).
 * heuristic: also count RTP/RTCP on ports no SDP announced (protocol detection).
 * stop: flag that makes a blocked write give up.
 */
sn_engine *engine_new(const sn_config *cfg, int emit, int heuristic, volatile int *stop);
void engine_free(sn_engine *e);
void engine_set_config(sn_engine *e, const sn_config *cfg);
void engine_packet(sn_engine *e, int dlt, const struct pcap_pkthdr *h, const uint8_t *data);
/* Live capture while idle: moves the capture clock to wall time and runs the timers. */
void engine_idle(sn_engine *e, int64_t wall_us);
/* End of a pcap file: final reports, traffic counts, and stream-stopped records. */
void engine_finish(sn_engine *e);
void engine_counts(const sn_engine *e, sn_counts *out);

#endif
