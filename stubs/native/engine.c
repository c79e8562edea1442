/*
 * Stand-in for the vendor's native packet sniffer library "sniffer": the capture engine. It decodes
 * captured frames (Ethernet with VLAN tags, Linux cooked, BSD loopback, raw IPv4; IPv4 fragments
 * of UDP datagrams are put back together), classifies SIP (UDP, and TCP with Content-Length
 * framing), RTP and RTCP (on the ports that SDP m=audio lines announced), keeps per-stream
 * sequence, loss and jitter state (RFC 3550 A.1, A.3, A.8), and writes the data file records that
 * Sniffer.processFile and RegistrationsHandler read:
 *   2000/3000 SIP request/response, 2200/3300 REGISTER and its responses (with -sip.register),
 *   200-203 RTCP packets split from compounds, 4000 RTP stream seen (at start and periodically),
 *   5200 own sender report per stream with one report block on the reverse stream,
 *   999 stream stopped after -unmon.value seconds of silence, 9000 traffic counts per interval.
 * Skinny and H.323 traffic is only counted; no 1000/1001 records are written.
 */
#include "sniffer.h"

#include <arpa/inet.h>
#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define US 1000000LL
/* Timers run at most once per second of capture time. */
#define TICK_US (1 * US)
/* A stream is reported (4000 and 5200) every few seconds while it carries packets. */
#define REPORT_US (5 * US)
/* Traffic counts (9000) cover this interval. */
#define TRAFFIC_US (60 * US)
#define HOUSEKEEP_US (10 * US)
#define ENDPOINT_TTL_US (2 * 3600 * US)
#define SSRC_TTL_US (3600 * US)
#define TCPFLOW_TTL_US (600 * US)
#define FRAG_TTL_US (30 * US)
#define MAX_ENDPOINTS 200000
#define MAX_STREAMS 100000
#define MAX_TCPFLOWS 10000
#define MAX_FRAGS 1024
#define TCP_BUF_MAX (64 * 1024)

#define RTP_SEQ_MOD (1u << 16)
#define MAX_DROPOUT 3000
#define MAX_MISORDER 100

#define EP_RTP 1
#define EP_RTCP 2
#define EP_MAPS 16

/* ------------------------------------------------------------------ byte helpers */

static uint16_t be16(const uint8_t *p)
{
    return (uint16_t) ((p[0] << 8) | p[1]);
}

static uint32_t be32(const uint8_t *p)
{
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void put16(uint8_t *p, uint16_t v)
{
    p[0] = (uint8_t) (v >> 8);
    p[1] = (uint8_t) v;
}

static void put32(uint8_t *p, uint32_t v)
{
    p[0] = (uint8_t) (v >> 24);
    p[1] = (uint8_t) (v >> 16);
    p[2] = (uint8_t) (v >> 8);
    p[3] = (uint8_t) v;
}

/* ------------------------------------------------------------------ hash table */

typedef struct hnode {
    uint64_t k1, k2;
    void *val;
    struct hnode *next;
} hnode;

typedef struct htab {
    hnode **b;
    size_t nb;
    size_t n;
} htab;

static uint64_t hmix(uint64_t a, uint64_t b)
{
    uint64_t h = a * 0x9E3779B97F4A7C15ULL ^ (b + 0x7F4A7C159E3779B9ULL + (a << 6) + (a >> 2));
    h ^= h >> 33;
    h *= 0xff51afd7ed558ccdULL;
    h ^= h >> 33;
    return h;
}

static void ht_init(htab *t)
{
    t->nb = 256;
    t->n = 0;
    t->b = calloc(t->nb, sizeof(hnode *));
}

static void *ht_get(const htab *t, uint64_t k1, uint64_t k2)
{
    if (t->b == NULL) {
        return NULL;
    }
    for (hnode *n = t->b[hmix(k1, k2) & (t->nb - 1)]; n != NULL; n = n->next) {
        if (n->k1 == k1 && n->k2 == k2) {
            return n->val;
        }
    }
    return NULL;
}

static void ht_grow(htab *t)
{
    size_t nb = t->nb * 2;
    hnode **b = calloc(nb, sizeof(hnode *));
    if (b == NULL) {
        return;
    }
    for (size_t i = 0; i < t->nb; i++) {
        hnode *n = t->b[i];
        while (n != NULL) {
            hnode *next = n->next;
            size_t j = hmix(n->k1, n->k2) & (nb - 1);
            n->next = b[j];
            b[j] = n;
            n = next;
        }
    }
    free(t->b);
    t->b = b;
    t->nb = nb;
}

/* Adds a key that is not present. Returns 0, or -1 out of memory. */
static int ht_put(htab *t, uint64_t k1, uint64_t k2, void *val)
{
    if (t->b == NULL) {
        return -1;
    }
    if (t->n >= t->nb * 2) {
        ht_grow(t);
    }
    hnode *n = malloc(sizeof(hnode));
    if (n == NULL) {
        return -1;
    }
    size_t i = hmix(k1, k2) & (t->nb - 1);
    n->k1 = k1;
    n->k2 = k2;
    n->val = val;
    n->next = t->b[i];
    t->b[i] = n;
    t->n++;
    return 0;
}

static void *ht_del(htab *t, uint64_t k1, uint64_t k2)
{
    if (t->b == NULL) {
        return NULL;
    }
    hnode **pp = &t->b[hmix(k1, k2) & (t->nb - 1)];
    for (; *pp != NULL; pp = &(*pp)->next) {
        hnode *n = *pp;
        if (n->k1 == k1 && n->k2 == k2) {
            void *val = n->val;
            *pp = n->next;
            free(n);
            t->n--;
            return val;
        }
    }
    return NULL;
}

/* Calls fn on every value; a non-zero return removes the entry (fn frees the value). */
static void ht_sweep(htab *t, int (*fn)(void *val, void *ctx), void *ctx)
{
    if (t->b == NULL) {
        return;
    }
    for (size_t i = 0; i < t->nb; i++) {
        hnode **pp = &t->b[i];
        while (*pp != NULL) {
            hnode *n = *pp;
            if (fn(n->val, ctx)) {
                *pp = n->next;
                free(n);
                t->n--;
            } else {
                pp = &n->next;
            }
        }
    }
}

static int sweep_free_all(void *val, void *ctx)
{
    (void) ctx;
    free(val);
    return 1;
}

static void ht_free(htab *t)
{
    ht_sweep(t, sweep_free_all, NULL);
    free(t->b);
    t->b = NULL;
}

/* ------------------------------------------------------------------ state */

/* An RTP (or RTCP) address announced in SDP. */
typedef struct endpoint {
    uint32_t ip;
    uint16_t port;
    uint8_t kind;
    uint8_t nmap;
    uint8_t map_pt[EP_MAPS];
    uint32_t map_rate[EP_MAPS];
    int64_t touched_us;
} endpoint;

/* One direction of RTP, keyed by its addresses. */
typedef struct stream {
    uint32_t src, dst;
    uint16_t sport, dport;
    uint32_t ssrc;
    uint32_t rate;
    /* RFC 3550 A.1 */
    uint16_t max_seq;
    uint32_t cycles;
    uint32_t base_seq;
    uint32_t bad_seq;
    uint32_t received;
    uint32_t expected_prior;
    uint32_t received_prior;
    /* RFC 3550 A.8 */
    int have_transit;
    uint32_t last_transit;
    uint32_t jitter_q4;
    int64_t arrival_base_us;
    /* sender side as seen on the wire */
    uint32_t pkts;
    uint32_t octets;
    uint32_t pkts_at_report;
    uint32_t last_rtp_ts;
    int64_t last_arrival_us;
    int64_t first_us;
    int64_t last_us;
    int64_t last_report_us;
    int last_ipsize;
    struct stream *prev, *next;
} stream;

/* What the endpoints' own RTCP said about an SSRC: its last sender reports and its round trip. */
typedef struct ssrc_info {
    uint32_t ssrc;
    uint32_t sr_mid[4];
    int64_t sr_us[4];
    int sr_n;
    int sr_pos;
    int have_rtt;
    uint32_t rtt_ms;
    int64_t touched_us;
} ssrc_info;

typedef struct tcpflow {
    int synced;
    uint32_t next_seq;
    uint8_t *buf;
    size_t len;
    size_t cap;
    int64_t touched_us;
} tcpflow;

typedef struct frag {
    uint8_t *buf;         /* transport bytes of the datagram */
    uint32_t total;       /* transport length, known from the last fragment; 0 before */
    uint8_t bitmap[8192]; /* received 8-byte units */
    uint32_t units_have;
    int64_t first_us;
} frag;

struct sn_engine {
    sn_config cfg;
    int emit;
    int heuristic;
    volatile int *stop;
    int have_clock;
    int64_t clock_us;
    int have_first;
    int64_t first_us;
    int64_t last_stamp_us;
    int64_t next_tick_us;
    int64_t next_traffic_us;
    int64_t next_housekeep_us;
    sn_counts tot;
    sn_counts tot_reported;
    htab endpoints;
    htab streams;
    htab ssrcs;
    htab tcpflows;
    htab frags;
    stream *s_head, *s_tail;
    size_t nstreams;
};

typedef struct pkt {
    int64_t ts;
    uint32_t src, dst;
    uint16_t sport, dport;
    uint8_t proto;
    const uint8_t *payload;
    uint32_t plen;
    int truncated;
    int ipsize;
    uint32_t seq;
    uint8_t tcpflags;
} pkt_t;

/* ------------------------------------------------------------------ records */

static void emit_record(sn_engine *e, sn_outq *q, int type, int ipsize, int64_t t_us, uint32_t src,
                        uint32_t dst, uint16_t sport, uint16_t dport, const uint8_t *body, size_t blen)
{
    if (!e->emit) {
        return;
    }
    if (blen > SN_MAX_BODY) {
        sn_log(LOG_WARN, "record type %d of %zu bytes does not fit a %d-byte record; dropped", type, blen,
               SN_MAX_RECORD);
        return;
    }
    uint8_t rec[SN_MAX_RECORD];
    int64_t since = e->have_first ? t_us - e->first_us : 0;
    if (since < 0) {
        since = 0;
    }
    put32(rec, (uint32_t) blen);
    put32(rec + 4, (uint32_t) type);
    put32(rec + 8, (uint32_t) ipsize);
    put32(rec + 12, (uint32_t) (t_us / US));
    put32(rec + 16, (uint32_t) (t_us % US));
    put32(rec + 20, (uint32_t) (since / US));
    put32(rec + 24, (uint32_t) (since % US));
    put32(rec + 28, src);
    put32(rec + 32, dst);
    put16(rec + 36, sport);
    put16(rec + 38, dport);
    if (blen > 0) {
        memcpy(rec + SN_HDR_SIZE, body, blen);
    }
    if (outq_write(q, rec, SN_HDR_SIZE + blen, e->stop) != 0) {
        sn_log(LOG_WARN, "record type %d dropped", type);
    }
    if (t_us > e->last_stamp_us) {
        e->last_stamp_us = t_us;
    }
}

static void count(sn_engine *e, int which, uint32_t octets)
{
    e->tot.oct[which] += octets;
    e->tot.pkt[which]++;
}

/* ------------------------------------------------------------------ endpoints and SSRCs */

static uint64_t ep_key(uint32_t ip, uint16_t port)
{
    return ((uint64_t) ip << 16) | port;
}

static endpoint *ep_find(sn_engine *e, uint32_t ip, uint16_t port)
{
    return ht_get(&e->endpoints, ep_key(ip, port), 0);
}

static endpoint *ep_learn(sn_engine *e, uint32_t ip, uint16_t port, uint8_t kind, int64_t now)
{
    if (ip == 0 || port == 0) {
        return NULL;
    }
    endpoint *ep = ep_find(e, ip, port);
    if (ep == NULL) {
        if (e->endpoints.n >= MAX_ENDPOINTS) {
            sn_log(LOG_WARN, "too many media addresses announced; ignoring more");
            return NULL;
        }
        ep = calloc(1, sizeof(endpoint));
        if (ep == NULL || ht_put(&e->endpoints, ep_key(ip, port), 0, ep) != 0) {
            free(ep);
            return NULL;
        }
        ep->ip = ip;
        ep->port = port;
        sn_log(LOG_DEBUG, "media address %u.%u.%u.%u:%u (%s)", ip >> 24, (ip >> 16) & 255, (ip >> 8) & 255,
               ip & 255, port, kind & EP_RTP ? "RTP" : "RTCP");
    }
    ep->kind |= kind;
    ep->touched_us = now;
    return ep;
}

static void ep_add_map(endpoint *ep, uint8_t pt, uint32_t rate)
{
    for (int i = 0; i < ep->nmap; i++) {
        if (ep->map_pt[i] == pt) {
            ep->map_rate[i] = rate;
            return;
        }
    }
    if (ep->nmap < EP_MAPS) {
        ep->map_pt[ep->nmap] = pt;
        ep->map_rate[ep->nmap] = rate;
        ep->nmap++;
    }
}

static ssrc_info *ssrc_get(sn_engine *e, uint32_t ssrc, int create, int64_t now)
{
    ssrc_info *si = ht_get(&e->ssrcs, ssrc, 1);
    if (si == NULL && create) {
        si = calloc(1, sizeof(ssrc_info));
        if (si == NULL || ht_put(&e->ssrcs, ssrc, 1, si) != 0) {
            free(si);
            return NULL;
        }
        si->ssrc = ssrc;
    }
    if (si != NULL && create) {
        si->touched_us = now;
    }
    return si;
}

/* Clock rates of the static RTP payload types (RFC 3551); 0 for unassigned. */
static uint32_t static_rate(uint8_t pt)
{
    static const uint32_t rates[35] = {
        8000, 0, 0, 8000, 8000, 8000, 16000, 8000, 8000, 8000, 44100, 44100, 8000, 8000, 90000, 8000,
        11025, 22050, 8000, 0, 0, 0, 0, 0, 0, 90000, 90000, 0, 90000, 0, 0, 90000, 90000, 90000, 90000,
    };
    return pt < 35 ? rates[pt] : 0;
}

static uint32_t rate_for(uint8_t pt, const endpoint *a, const endpoint *b)
{
    const endpoint *eps[2] = { a, b };
    for (int k = 0; k < 2; k++) {
        if (eps[k] == NULL) {
            continue;
        }
        for (int i = 0; i < eps[k]->nmap; i++) {
            if (eps[k]->map_pt[i] == pt && eps[k]->map_rate[i] > 0) {
                return eps[k]->map_rate[i];
            }
        }
    }
    uint32_t r = static_rate(pt);
    return r ? r : 8000;
}

/* ------------------------------------------------------------------ SDP */

typedef struct sdp_media {
    int active;
    uint16_t port;
    uint16_t rtcp_port;
    int mux;
    uint32_t ip;
    int nmap;
    uint8_t map_pt[EP_MAPS];
    uint32_t map_rate[EP_MAPS];
} sdp_media;

static int parse_ipv4(const char *s, size_t n, uint32_t *out)
{
    char buf[64];
    size_t k = 0;
    while (k < n && k < sizeof(buf) - 1 && (isdigit((unsigned char) s[k]) || s[k] == '.')) {
        buf[k] = s[k];
        k++;
    }
    buf[k] = '\0';
    struct in_addr a;
    if (k == 0 || inet_pton(AF_INET, buf, &a) != 1) {
        return -1;
    }
    *out = ntohl(a.s_addr);
    return 0;
}

static void sdp_commit(sn_engine *e, const sdp_media *m, uint32_t session_ip, uint32_t pkt_src, int64_t now)
{
    if (!m->active || m->port == 0) {
        return;
    }
    uint32_t ip = m->ip ? m->ip : session_ip;
    uint16_t rtcp = m->rtcp_port ? m->rtcp_port : (uint16_t) (m->port + 1);
    uint32_t ips[2] = { ip, pkt_src };
    for (int k = 0; k < 2; k++) {
        if (ips[k] == 0 || (k == 1 && pkt_src == ip)) {
            continue;
        }
        /* The packet source is learnt too, for endpoints behind NAT. */
        endpoint *ep = ep_learn(e, ips[k], m->port, (uint8_t) (EP_RTP | (m->mux ? EP_RTCP : 0)), now);
        if (ep != NULL) {
            for (int i = 0; i < m->nmap; i++) {
                ep_add_map(ep, m->map_pt[i], m->map_rate[i]);
            }
        }
        ep_learn(e, ips[k], rtcp, EP_RTCP, now);
    }
}

/* Learns the audio RTP/RTCP addresses of the SDP in a SIP body. */
static void learn_sdp(sn_engine *e, const char *msg, size_t len, size_t body_off, uint32_t pkt_src, int64_t now)
{
    uint32_t session_ip = 0;
    int seen_media = 0;
    sdp_media m;
    memset(&m, 0, sizeof(m));
    size_t i = body_off;
    while (i < len) {
        size_t j = i;
        while (j < len && msg[j] != '\n') {
            j++;
        }
        size_t n = j - i;
        if (n > 0 && msg[i + n - 1] == '\r') {
            n--;
        }
        const char *l = msg + i;
        if (n >= 2 && l[0] == 'm' && l[1] == '=') {
            sdp_commit(e, &m, session_ip, pkt_src, now);
            memset(&m, 0, sizeof(m));
            seen_media = 1;
            if (n > 8 && strncmp(l, "m=audio ", 8) == 0) {
                m.active = 1;
                m.port = (uint16_t) strtoul(l + 8, NULL, 10);
            }
        } else if (n > 9 && strncmp(l, "c=IN IP4 ", 9) == 0) {
            uint32_t ip;
            if (parse_ipv4(l + 9, n - 9, &ip) == 0) {
                if (!seen_media) {
                    session_ip = ip;
                } else if (m.active) {
                    m.ip = ip;
                }
            }
        } else if (m.active && n > 9 && strncmp(l, "a=rtpmap:", 9) == 0) {
            char tmp[128];
            size_t k = n < sizeof(tmp) - 1 ? n : sizeof(tmp) - 1;
            memcpy(tmp, l, k);
            tmp[k] = '\0';
            unsigned pt = 0, rate = 0;
            char name[64];
            if (sscanf(tmp + 9, "%u %63[^/]/%u", &pt, name, &rate) == 3 && pt < 128 && m.nmap < EP_MAPS) {
                m.map_pt[m.nmap] = (uint8_t) pt;
                m.map_rate[m.nmap] = rate;
                m.nmap++;
            }
        } else if (m.active && n > 7 && strncmp(l, "a=rtcp:", 7) == 0) {
            m.rtcp_port = (uint16_t) strtoul(l + 7, NULL, 10);
        } else if (m.active && n >= 10 && strncmp(l, "a=rtcp-mux", 10) == 0) {
            m.mux = 1;
        }
        i = j + 1;
    }
    sdp_commit(e, &m, session_ip, pkt_src, now);
}

/* ------------------------------------------------------------------ SIP */

static int starts_with_ci(const char *s, size_t n, const char *prefix)
{
    size_t k = strlen(prefix);
    return n >= k && strncasecmp(s, prefix, k) == 0;
}

/* A SIP start line: "SIP/2.0 code ..." or "METHOD uri SIP/2.0". */
static int looks_like_sip(const uint8_t *p, size_t n)
{
    if (n < 12) {
        return 0;
    }
    if (memcmp(p, "SIP/2.0 ", 8) == 0) {
        return 1;
    }
    size_t eol = 0;
    while (eol < n && eol < 1024 && p[eol] != '\r' && p[eol] != '\n') {
        eol++;
    }
    if (eol < 12 || eol == n) {
        return 0;
    }
    if (memcmp(p + eol - 8, " SIP/2.0", 8) != 0) {
        return 0;
    }
    for (size_t k = 0; k < eol; k++) {
        if (p[k] == ' ') {
            return k > 0;
        }
        if (!isupper(p[k]) && p[k] != '-' && p[k] != '_' && !isdigit(p[k])) {
            return 0;
        }
    }
    return 0;
}

/* End of the header block (index of the first body byte), or 0 if the blank line is missing. */
static size_t sip_header_end(const char *msg, size_t len)
{
    for (size_t i = 0; i + 1 < len; i++) {
        if (msg[i] == '\n') {
            if (msg[i + 1] == '\n') {
                return i + 2;
            }
            if (i + 2 < len && msg[i + 1] == '\r' && msg[i + 2] == '\n') {
                return i + 3;
            }
        }
    }
    return 0;
}

/* Value of a header (by full or compact name) within the header block, trimmed. */
static const char *sip_header(const char *msg, size_t hdr_end, const char *name, const char *compact,
                              size_t *vlen)
{
    size_t i = 0;
    /* skip the start line */
    while (i < hdr_end && msg[i] != '\n') {
        i++;
    }
    i++;
    while (i < hdr_end) {
        size_t j = i;
        while (j < hdr_end && msg[j] != '\n') {
            j++;
        }
        size_t n = j - i;
        if (n > 0 && msg[i + n - 1] == '\r') {
            n--;
        }
        const char *l = msg + i;
        size_t c = 0;
        while (c < n && l[c] != ':' && l[c] != ' ' && l[c] != '\t') {
            c++;
        }
        size_t namelen = c;
        while (c < n && (l[c] == ' ' || l[c] == '\t')) {
            c++;
        }
        if (c < n && l[c] == ':' &&
            ((namelen == strlen(name) && strncasecmp(l, name, namelen) == 0) ||
             (compact != NULL && namelen == strlen(compact) && strncasecmp(l, compact, namelen) == 0))) {
            c++;
            while (c < n && (l[c] == ' ' || l[c] == '\t')) {
                c++;
            }
            size_t end = n;
            while (end > c && (l[end - 1] == ' ' || l[end - 1] == '\t')) {
                end--;
            }
            *vlen = end - c;
            return l + c;
        }
        i = j + 1;
    }
    return NULL;
}

static void sip_message(sn_engine *e, const pkt_t *p, const char *msg, size_t len, int ipsize)
{
    int response = len >= 8 && memcmp(msg, "SIP/2.0 ", 8) == 0;
    size_t hdr_end = sip_header_end(msg, len);
    if (hdr_end == 0) {
        hdr_end = len;
    }
    int reg;
    if (response) {
        size_t vlen = 0;
        const char *cseq = sip_header(msg, hdr_end, "CSeq", NULL, &vlen);
        reg = 0;
        if (cseq != NULL) {
            size_t k = 0;
            while (k < vlen && cseq[k] != ' ' && cseq[k] != '\t') {
                k++;
            }
            while (k < vlen && (cseq[k] == ' ' || cseq[k] == '\t')) {
                k++;
            }
            reg = vlen - k >= 8 && strncasecmp(cseq + k, "REGISTER", 8) == 0;
        }
    } else {
        reg = starts_with_ci(msg, len, "REGISTER ");
    }
    if (hdr_end < len) {
        learn_sdp(e, msg, len, hdr_end, p->src, p->ts);
    }
    if (len > SN_MAX_BODY) {
        sn_log(LOG_WARN, "SIP message of %zu bytes is larger than a record; dropped", len);
        return;
    }
    if (reg && e->cfg.sip_register) {
        emit_record(e, &sn_reg_out, response ? REC_REG_RESPONSE : REC_REG_REQUEST, ipsize, p->ts, p->src, p->dst,
                    p->sport, p->dport, (const uint8_t *) msg, len);
    } else {
        emit_record(e, &sn_data_out, response ? REC_SIP_RESPONSE : REC_SIP_REQUEST, ipsize, p->ts, p->src,
                    p->dst, p->sport, p->dport, (const uint8_t *) msg, len);
    }
}

static uint64_t tuple_k1(uint32_t src, uint32_t dst)
{
    return ((uint64_t) src << 32) | dst;
}

static uint64_t tuple_k2(uint16_t sport, uint16_t dport)
{
    return ((uint64_t) sport << 16) | dport;
}

static void tcp_reset(tcpflow *f)
{
    f->len = 0;
    f->synced = 0;
}

static void tcpflow_free(tcpflow *f)
{
    if (f != NULL) {
        free(f->buf);
        free(f);
    }
}

/* Length of the Content-Length value in a header block, 0 if absent. */
static size_t sip_content_length(const char *msg, size_t hdr_end)
{
    size_t vlen = 0;
    const char *v = sip_header(msg, hdr_end, "Content-Length", "l", &vlen);
    if (v == NULL) {
        return 0;
    }
    char tmp[32];
    size_t k = vlen < sizeof(tmp) - 1 ? vlen : sizeof(tmp) - 1;
    memcpy(tmp, v, k);
    tmp[k] = '\0';
    return (size_t) strtoul(tmp, NULL, 10);
}

/* SIP over TCP: in-order bytes of each direction are collected and cut at Content-Length. */
static void tcp_sip(sn_engine *e, const pkt_t *p)
{
    uint64_t k1 = tuple_k1(p->src, p->dst), k2 = tuple_k2(p->sport, p->dport);
    tcpflow *f = ht_get(&e->tcpflows, k1, k2);
    const uint8_t *data = p->payload;
    uint32_t n = p->plen;
    uint32_t seq = p->seq;
    int syn = p->tcpflags & 0x02, fin = p->tcpflags & 0x01, rst = p->tcpflags & 0x04;

    if (rst) {
        tcpflow_free(ht_del(&e->tcpflows, k1, k2));
        return;
    }
    if (f == NULL) {
        if (!syn && !(n > 0 && !p->truncated && looks_like_sip(data, n))) {
            return;
        }
        if (e->tcpflows.n >= MAX_TCPFLOWS) {
            return;
        }
        f = calloc(1, sizeof(tcpflow));
        if (f == NULL || ht_put(&e->tcpflows, k1, k2, f) != 0) {
            free(f);
            return;
        }
    }
    f->touched_us = p->ts;
    if (syn) {
        tcp_reset(f);
        f->synced = 1;
        f->next_seq = seq + 1;
        seq++;
    }
    if (n > 0) {
        if (p->truncated) {
            sn_log(LOG_WARN, "SIP over TCP cut by the capture size; stream skipped until the next message");
            tcp_reset(f);
            return;
        }
        if (!f->synced) {
            if (!looks_like_sip(data, n)) {
                return;
            }
            f->synced = 1;
            f->next_seq = seq;
        }
        int32_t diff = (int32_t) (seq - f->next_seq);
        if (diff > 0) {
            /* bytes are missing: start again at the next message */
            tcp_reset(f);
            if (!looks_like_sip(data, n)) {
                return;
            }
            f->synced = 1;
        } else if (diff < 0) {
            uint32_t skip = (uint32_t) (-diff);
            if (skip >= n) {
                return; /* retransmission */
            }
            data += skip;
            n -= skip;
        }
        if (f->len + n > TCP_BUF_MAX) {
            tcp_reset(f);
            return;
        }
        if (f->len + n > f->cap) {
            size_t ncap = f->cap ? f->cap : 4096;
            while (ncap < f->len + n) {
                ncap *= 2;
            }
            uint8_t *nb = realloc(f->buf, ncap);
            if (nb == NULL) {
                tcp_reset(f);
                return;
            }
            f->buf = nb;
            f->cap = ncap;
        }
        memcpy(f->buf + f->len, data, n);
        f->len += n;
        f->next_seq = seq + (uint32_t) (data - p->payload) + n;
        for (;;) {
            size_t start = 0;
            while (start < f->len && (f->buf[start] == '\r' || f->buf[start] == '\n')) {
                start++; /* keep-alives */
            }
            if (start > 0) {
                memmove(f->buf, f->buf + start, f->len - start);
                f->len -= start;
            }
            if (f->len == 0) {
                break;
            }
            const char *msg = (const char *) f->buf;
            size_t hdr_end = sip_header_end(msg, f->len);
            if (hdr_end == 0) {
                if (f->len > 16 * 1024) {
                    tcp_reset(f); /* no header end in sight: not SIP after all */
                }
                break; /* header block not complete yet */
            }
            size_t total = hdr_end + sip_content_length(msg, hdr_end);
            if (total > TCP_BUF_MAX) {
                tcp_reset(f);
                break;
            }
            if (f->len < total) {
                break;
            }
            if (looks_like_sip(f->buf, total)) {
                sip_message(e, p, msg, total, (int) total + 40);
            }
            memmove(f->buf, f->buf + total, f->len - total);
            f->len -= total;
        }
    }
    if (fin) {
        tcpflow_free(ht_del(&e->tcpflows, k1, k2));
    }
}

/* ------------------------------------------------------------------ RTP streams */

static void init_seq(stream *s, uint16_t seq)
{
    s->base_seq = seq;
    s->max_seq = seq;
    s->bad_seq = RTP_SEQ_MOD + 1;
    s->cycles = 0;
    s->received = 0;
    s->received_prior = 0;
    s->expected_prior = 0;
}

/* RFC 3550 A.1 without probation. Returns 0 for a packet that is not counted. */
static int update_seq(stream *s, uint16_t seq)
{
    uint16_t udelta = (uint16_t) (seq - s->max_seq);
    if (udelta < MAX_DROPOUT) {
        if (seq < s->max_seq) {
            s->cycles += RTP_SEQ_MOD;
        }
        s->max_seq = seq;
    } else if (udelta <= RTP_SEQ_MOD - MAX_MISORDER) {
        if (seq == s->bad_seq) {
            /* two sequential packets after a jump: the source restarted */
            init_seq(s, seq);
        } else {
            s->bad_seq = (seq + 1) & (RTP_SEQ_MOD - 1);
            return 0;
        }
    }
    /* else a duplicate or reordered packet */
    s->received++;
    return 1;
}

static void stream_start(stream *s, uint32_t ssrc, uint16_t seq, int64_t ts)
{
    s->ssrc = ssrc;
    init_seq(s, seq);
    s->received = 1;
    s->have_transit = 0;
    s->jitter_q4 = 0;
    s->arrival_base_us = ts;
    s->pkts = 0;
    s->octets = 0;
    s->pkts_at_report = 0;
    s->first_us = ts;
    s->last_report_us = ts;
}

static void stream_unlink(sn_engine *e, stream *s)
{
    ht_del(&e->streams, tuple_k1(s->src, s->dst), tuple_k2(s->sport, s->dport));
    if (s->prev) {
        s->prev->next = s->next;
    } else {
        e->s_head = s->next;
    }
    if (s->next) {
        s->next->prev = s->prev;
    } else {
        e->s_tail = s->prev;
    }
    e->nstreams--;
    free(s);
}

static stream *find_reverse(sn_engine *e, const stream *s)
{
    stream *r = ht_get(&e->streams, tuple_k1(s->dst, s->src), tuple_k2(s->dport, s->sport));
    if (r != NULL) {
        return r;
    }
    /* asymmetric ports: the other side sends to our RTP port from elsewhere */
    for (stream *c = e->s_head; c != NULL; c = c->next) {
        if (c != s && c->src == s->dst && c->dst == s->src && c->dport == s->sport) {
            return c;
        }
    }
    return NULL;
}

static void rtp_record(sn_engine *e, const stream *s, int64_t t)
{
    uint8_t body[4];
    put32(body, s->ssrc);
    emit_record(e, &sn_data_out, REC_RTP, s->last_ipsize, t, s->src, s->dst, s->sport, s->dport, body, 4);
}

/* The sniffer's own sender report for the endpoint that sends s, with a block on the reverse stream. */
static void own_sender_report(sn_engine *e, stream *s, int64_t t)
{
    stream *r = find_reverse(e, s);
    uint8_t b[28 + 24 + 4];
    int rc = r != NULL ? 1 : 0;
    size_t len = 28 + 24 * (size_t) rc;
    b[0] = (uint8_t) (0x80 | rc);
    b[1] = 200;
    put16(b + 2, (uint16_t) (len / 4 - 1));
    put32(b + 4, s->ssrc);
    put32(b + 8, (uint32_t) (t / US + 2208988800LL));
    put32(b + 12, (uint32_t) (((uint64_t) (t % US) << 32) / US));
    int64_t since_last = t - s->last_arrival_us;
    if (since_last < 0) {
        since_last = 0;
    }
    put32(b + 16, s->last_rtp_ts + (uint32_t) (since_last * (int64_t) s->rate / US));
    put32(b + 20, s->pkts);
    put32(b + 24, s->octets);
    ssrc_info *si_s = ssrc_get(e, s->ssrc, 0, t);
    ssrc_info *si_r = NULL;
    if (r != NULL) {
        uint8_t *blk = b + 28;
        uint32_t ext_max = r->cycles + r->max_seq;
        int64_t expected = (int64_t) ext_max - (int64_t) r->base_seq + 1;
        int64_t lost = expected - (int64_t) r->received;
        if (lost < 0) {
            lost = 0;
        }
        if (lost > 0x7fffff) {
            lost = 0x7fffff;
        }
        int64_t expected_interval = expected - (int64_t) r->expected_prior;
        int64_t received_interval = (int64_t) r->received - (int64_t) r->received_prior;
        r->expected_prior = (uint32_t) expected;
        r->received_prior = r->received;
        int64_t lost_interval = expected_interval - received_interval;
        uint32_t fraction = 0;
        if (expected_interval > 0 && lost_interval > 0) {
            fraction = (uint32_t) ((lost_interval << 8) / expected_interval);
            if (fraction > 255) {
                fraction = 255;
            }
        }
        put32(blk, r->ssrc);
        put32(blk + 4, (fraction << 24) | (uint32_t) lost);
        put32(blk + 8, ext_max);
        put32(blk + 12, r->jitter_q4 >> 4);
        uint32_t lsr = 0, dlsr = 0;
        si_r = ssrc_get(e, r->ssrc, 0, t);
        if (si_r != NULL && si_r->sr_n > 0) {
            int last = (si_r->sr_pos + 3) % 4;
            lsr = si_r->sr_mid[last];
            int64_t d = t - si_r->sr_us[last];
            dlsr = d > 0 ? (uint32_t) (d * 65536 / US) : 0;
        }
        put32(blk + 16, lsr);
        put32(blk + 20, dlsr);
    }
    /*
     * One-way delay from the round trips measured on the endpoints' own RTCP (sniffer to each side
     * and back, halved and added). Without any, Java works it out itself.
     */
    uint32_t delay = 0xFFFFFFFFu;
    int have_s = si_s != NULL && si_s->have_rtt, have_r = si_r != NULL && si_r->have_rtt;
    if (have_s || have_r) {
        delay = ((have_s ? si_s->rtt_ms : 0) + (have_r ? si_r->rtt_ms : 0)) / 2;
    }
    put32(b + len, delay);
    emit_record(e, &sn_data_out, REC_OWN_SR, (int) (28 + len), t, s->src, s->dst, (uint16_t) (s->sport + 1),
                (uint16_t) (s->dport + 1), b, len + 4);
}

static void stream_report(sn_engine *e, stream *s, int64_t t)
{
    s->pkts_at_report = s->pkts;
    s->last_report_us = t;
    rtp_record(e, s, t);
    if (e->cfg.rtp_qos) {
        own_sender_report(e, s, t);
    }
}

static void handle_rtp(sn_engine *e, const pkt_t *p, const endpoint *a, const endpoint *b)
{
    const uint8_t *r = p->payload;
    uint8_t pt = r[1] & 0x7f;
    uint16_t seq = be16(r + 2);
    uint32_t ts = be32(r + 4);
    uint32_t ssrc = be32(r + 8);
    count(e, CNT_RTP, (uint32_t) p->ipsize);
    if (!e->emit) {
        return;
    }
    uint64_t k1 = tuple_k1(p->src, p->dst), k2 = tuple_k2(p->sport, p->dport);
    stream *s = ht_get(&e->streams, k1, k2);
    if (s == NULL) {
        if (e->nstreams >= MAX_STREAMS) {
            return;
        }
        s = calloc(1, sizeof(stream));
        if (s == NULL || ht_put(&e->streams, k1, k2, s) != 0) {
            free(s);
            return;
        }
        s->src = p->src;
        s->dst = p->dst;
        s->sport = p->sport;
        s->dport = p->dport;
        s->prev = e->s_tail;
        if (e->s_tail) {
            e->s_tail->next = s;
        } else {
            e->s_head = s;
        }
        e->s_tail = s;
        e->nstreams++;
        s->rate = rate_for(pt, b, a);
        stream_start(s, ssrc, seq, p->ts);
        s->last_ipsize = p->ipsize;
        rtp_record(e, s, p->ts);
    } else if (s->ssrc != ssrc) {
        /* a new source on the same addresses */
        s->rate = rate_for(pt, b, a);
        stream_start(s, ssrc, seq, p->ts);
        s->last_ipsize = p->ipsize;
        rtp_record(e, s, p->ts);
    } else if (update_seq(s, seq)) {
        /* RFC 3550 A.8: arrival in timestamp units against the RTP timestamp */
        uint32_t arrival = (uint32_t) ((p->ts - s->arrival_base_us) * (int64_t) s->rate / US);
        uint32_t transit = arrival - ts;
        if (s->have_transit) {
            int32_t d = (int32_t) (transit - s->last_transit);
            if (d < 0) {
                d = -d;
            }
            s->jitter_q4 += (uint32_t) d - ((s->jitter_q4 + 8) >> 4);
        }
        s->last_transit = transit;
        s->have_transit = 1;
    }
    if (s->pkts == 0 && !s->have_transit) {
        /* first packet of a source: the transit time that the jitter of later packets starts from */
        uint32_t arrival = (uint32_t) ((p->ts - s->arrival_base_us) * (int64_t) s->rate / US);
        s->last_transit = arrival - ts;
        s->have_transit = 1;
    }
    /* payload octets: less header, CSRCs, extension and padding */
    int32_t payload = (int32_t) p->plen - 12 - 4 * (r[0] & 0x0f);
    if ((r[0] & 0x10) && p->plen >= (uint32_t) (16 + 4 * (r[0] & 0x0f))) {
        const uint8_t *x = r + 12 + 4 * (r[0] & 0x0f);
        payload -= 4 + 4 * be16(x + 2);
    }
    if ((r[0] & 0x20) && !p->truncated && p->plen > 12) {
        payload -= r[p->plen - 1];
    }
    if (payload < 0) {
        payload = 0;
    }
    s->pkts++;
    s->octets += (uint32_t) payload;
    s->last_rtp_ts = ts;
    s->last_arrival_us = p->ts;
    s->last_us = p->ts;
    s->last_ipsize = p->ipsize;
}

/* ------------------------------------------------------------------ RTCP */

static void note_sender_report(sn_engine *e, uint32_t ssrc, uint32_t ntp_sec, uint32_t ntp_frac, int64_t t)
{
    ssrc_info *si = ssrc_get(e, ssrc, 1, t);
    if (si == NULL) {
        return;
    }
    si->sr_mid[si->sr_pos] = (ntp_sec << 16) | (ntp_frac >> 16);
    si->sr_us[si->sr_pos] = t;
    si->sr_pos = (si->sr_pos + 1) % 4;
    if (si->sr_n < 4) {
        si->sr_n++;
    }
}

/* A report block whose LSR echoes a sender report seen here gives the reporter's round trip. */
static void note_report_blocks(sn_engine *e, uint32_t reporter, const uint8_t *blk, int nblk, int64_t t)
{
    for (int i = 0; i < nblk; i++, blk += 24) {
        uint32_t about = be32(blk);
        uint32_t lsr = be32(blk + 16);
        uint32_t dlsr = be32(blk + 20);
        if (lsr == 0) {
            continue;
        }
        ssrc_info *si = ssrc_get(e, about, 0, t);
        if (si == NULL) {
            continue;
        }
        for (int k = 0; k < si->sr_n; k++) {
            if (si->sr_mid[k] != lsr) {
                continue;
            }
            int64_t rtt = t - si->sr_us[k] - (int64_t) dlsr * US / 65536;
            if (rtt >= 0 && rtt < 10 * US) {
                ssrc_info *ri = ssrc_get(e, reporter, 1, t);
                if (ri != NULL) {
                    ri->rtt_ms = (uint32_t) (rtt / 1000);
                    ri->have_rtt = 1;
                }
            }
            break;
        }
    }
}

static void handle_rtcp(sn_engine *e, const pkt_t *p)
{
    const uint8_t *r = p->payload;
    uint32_t n = p->plen;
    uint32_t off = 0;
    count(e, CNT_RTCP, (uint32_t) p->ipsize);
    while (off + 4 <= n) {
        const uint8_t *h = r + off;
        if ((h[0] >> 6) != 2) {
            break;
        }
        int cnt = h[0] & 0x1f;
        uint8_t pt = h[1];
        uint32_t len = ((uint32_t) be16(h + 2) + 1) * 4;
        if (off + len > n) {
            break;
        }
        int ok = 1;
        if (pt == REC_RTCP_SR) {
            ok = len >= 28u + 24u * (uint32_t) cnt;
            if (ok) {
                note_sender_report(e, be32(h + 4), be32(h + 8), be32(h + 12), p->ts);
                note_report_blocks(e, be32(h + 4), h + 28, cnt, p->ts);
            }
        } else if (pt == REC_RTCP_RR) {
            ok = len >= 8u + 24u * (uint32_t) cnt;
            if (ok) {
                note_report_blocks(e, be32(h + 4), h + 8, cnt, p->ts);
            }
        } else if (pt == REC_RTCP_BYE) {
            ok = len >= 4u + 4u * (uint32_t) cnt;
        }
        if (ok && pt >= REC_RTCP_SR && pt <= REC_RTCP_BYE && e->cfg.rtcp_qos) {
            emit_record(e, &sn_data_out, pt, p->ipsize, p->ts, p->src, p->dst, p->sport, p->dport, h, len);
        }
        off += len;
    }
}

/* ------------------------------------------------------------------ timers */

static void traffic_record(sn_engine *e, int64_t t)
{
    uint8_t body[48];
    int32_t v[12];
    for (int i = 0; i < CNT_N; i++) {
        uint64_t doct = e->tot.oct[i] - e->tot_reported.oct[i];
        uint64_t dpkt = e->tot.pkt[i] - e->tot_reported.pkt[i];
        v[2 * i] = (int32_t) (doct > INT32_MAX ? INT32_MAX : doct);
        v[2 * i + 1] = (int32_t) (dpkt > INT32_MAX ? INT32_MAX : dpkt);
    }
    e->tot_reported = e->tot;
    /* counters in native byte order */
    memcpy(body, v, sizeof(body));
    emit_record(e, &sn_data_out, REC_TRAFFIC, 0, t, 0, 0, 0, 0, body, sizeof(body));
}

static void stream_stopped(sn_engine *e, stream *s, int64_t stamp)
{
    if (s->pkts != s->pkts_at_report) {
        stream_report(e, s, stamp);
    }
    uint8_t body[4];
    put32(body, s->ssrc);
    emit_record(e, &sn_data_out, REC_STREAM_STOPPED, s->last_ipsize, stamp, s->src, s->dst, s->sport, s->dport,
                body, 4);
    sn_log(LOG_DEBUG, "stream %08x stopped", s->ssrc);
    stream_unlink(e, s);
}

typedef struct sweep_ctx {
    int64_t now;
    int64_t ttl;
} sweep_ctx;

static int sweep_endpoint(void *val, void *ctx)
{
    endpoint *ep = val;
    sweep_ctx *c = ctx;
    if (c->now - ep->touched_us > c->ttl) {
        free(ep);
        return 1;
    }
    return 0;
}

static int sweep_ssrc(void *val, void *ctx)
{
    ssrc_info *si = val;
    sweep_ctx *c = ctx;
    if (c->now - si->touched_us > c->ttl) {
        free(si);
        return 1;
    }
    return 0;
}

static int sweep_tcp(void *val, void *ctx)
{
    tcpflow *f = val;
    sweep_ctx *c = ctx;
    if (c->now - f->touched_us > c->ttl) {
        tcpflow_free(f);
        return 1;
    }
    return 0;
}

static int sweep_frag(void *val, void *ctx)
{
    frag *f = val;
    sweep_ctx *c = ctx;
    if (c->now - f->first_us > c->ttl) {
        free(f->buf);
        free(f);
        return 1;
    }
    return 0;
}

static void tick(sn_engine *e, int64_t now)
{
    int64_t unmon = (int64_t) (e->cfg.unmon_value > 0 ? e->cfg.unmon_value : 60) * US;
    /*
     * Reports first, for every stream, while the reverse streams are all still there to give the
     * report blocks; then the streams silent for -unmon.value get their stream-stopped record.
     */
    for (stream *s = e->s_head; s != NULL; s = s->next) {
        if (s->pkts == s->pkts_at_report) {
            continue;
        }
        int64_t stamp;
        if (now - s->last_us >= unmon) {
            stamp = s->last_us + unmon;
        } else if (now - s->last_report_us >= REPORT_US) {
            /*
             * Due at last report + interval. A flowing stream is reported now; one that went quiet
             * before a gap in the capture is stamped when it was due, not at the next packet.
             */
            int64_t due = s->last_report_us + REPORT_US;
            stamp = due > s->last_us ? due : s->last_us;
            if (stamp > now) {
                stamp = now;
            }
        } else {
            continue;
        }
        if (stamp < e->last_stamp_us) {
            stamp = e->last_stamp_us;
        }
        stream_report(e, s, stamp);
    }
    stream *s = e->s_head;
    while (s != NULL) {
        stream *next = s->next;
        if (now - s->last_us >= unmon) {
            int64_t stamp = s->last_us + unmon;
            if (stamp < e->last_stamp_us) {
                stamp = e->last_stamp_us;
            }
            stream_stopped(e, s, stamp);
        }
        s = next;
    }
    if (now >= e->next_traffic_us) {
        traffic_record(e, now);
        e->next_traffic_us = now + TRAFFIC_US;
    }
    if (now >= e->next_housekeep_us) {
        sweep_ctx c = { now, ENDPOINT_TTL_US };
        /* an address in use by a stream stays learnt */
        for (stream *t = e->s_head; t != NULL; t = t->next) {
            endpoint *a = ep_find(e, t->src, t->sport), *b = ep_find(e, t->dst, t->dport);
            if (a) {
                a->touched_us = t->last_us;
            }
            if (b) {
                b->touched_us = t->last_us;
            }
        }
        ht_sweep(&e->endpoints, sweep_endpoint, &c);
        c.ttl = SSRC_TTL_US;
        ht_sweep(&e->ssrcs, sweep_ssrc, &c);
        c.ttl = TCPFLOW_TTL_US;
        ht_sweep(&e->tcpflows, sweep_tcp, &c);
        c.ttl = FRAG_TTL_US;
        ht_sweep(&e->frags, sweep_frag, &c);
        e->next_housekeep_us = now + HOUSEKEEP_US;
    }
}

static void advance(sn_engine *e, int64_t t)
{
    if (!e->have_clock) {
        e->have_clock = 1;
        e->clock_us = t;
        e->next_tick_us = t + TICK_US;
        e->next_traffic_us = t + TRAFFIC_US;
        e->next_housekeep_us = t + HOUSEKEEP_US;
        return;
    }
    if (t > e->clock_us) {
        e->clock_us = t;
    }
    if (e->clock_us >= e->next_tick_us) {
        tick(e, e->clock_us);
        e->next_tick_us = e->clock_us + TICK_US;
    }
}

/* ------------------------------------------------------------------ decoding */

/* Adds a fragment; returns the whole transport part (malloc'd) once complete. */
static uint8_t *frag_add(sn_engine *e, const pkt_t *p, uint16_t id, uint32_t off, int more, const uint8_t *data,
                         uint32_t n, uint32_t *out_len)
{
    uint64_t k1 = tuple_k1(p->src, p->dst), k2 = ((uint64_t) id << 8) | p->proto;
    frag *f = ht_get(&e->frags, k1, k2);
    if (f == NULL) {
        if (e->frags.n >= MAX_FRAGS) {
            return NULL;
        }
        f = calloc(1, sizeof(frag));
        if (f == NULL || (f->buf = malloc(65536)) == NULL || ht_put(&e->frags, k1, k2, f) != 0) {
            if (f) {
                free(f->buf);
            }
            free(f);
            return NULL;
        }
        f->first_us = p->ts;
    }
    if (off + n > 65535 || (more && (n % 8) != 0)) {
        return NULL;
    }
    memcpy(f->buf + off, data, n);
    for (uint32_t u = off / 8; u < (off + n + 7) / 8; u++) {
        if (!(f->bitmap[u / 8] & (1 << (u % 8)))) {
            f->bitmap[u / 8] |= (uint8_t) (1 << (u % 8));
            f->units_have++;
        }
    }
    if (!more) {
        f->total = off + n;
    }
    if (f->total == 0 || f->units_have < (f->total + 7) / 8) {
        return NULL;
    }
    uint8_t *whole = f->buf;
    *out_len = f->total;
    ht_del(&e->frags, k1, k2);
    free(f);
    return whole;
}

static void handle_udp(sn_engine *e, pkt_t *p)
{
    const uint8_t *r = p->payload;
    uint32_t n = p->plen;
    int sip = e->cfg.sip_port;
    if (p->sport == sip || p->dport == sip) {
        count(e, CNT_SIP, (uint32_t) p->ipsize);
        if (n == 0) {
            return;
        }
        if (!looks_like_sip(r, n)) {
            return;
        }
        if (p->truncated) {
            sn_log(LOG_WARN, "SIP message cut by the capture size (-cap.size); dropped");
            return;
        }
        sip_message(e, p, (const char *) r, n, p->ipsize);
        return;
    }
    if (n < 8 || (r[0] >> 6) != 2) {
        return;
    }
    uint8_t ptb = r[1];
    int rtcp_type = ptb >= 200 && ptb <= 204;
    endpoint *a = ep_find(e, p->src, p->sport);
    endpoint *b = ep_find(e, p->dst, p->dport);
    int kind = (a ? a->kind : 0) | (b ? b->kind : 0);
    if (kind == 0 && e->emit && ht_get(&e->streams, tuple_k1(p->src, p->dst), tuple_k2(p->sport, p->dport))) {
        kind = EP_RTP; /* a stream whose announcement has expired */
    }
    if (kind != 0) {
        if (a) {
            a->touched_us = p->ts;
        }
        if (b) {
            b->touched_us = p->ts;
        }
        if (rtcp_type) {
            handle_rtcp(e, p); /* on the RTCP port, or multiplexed on the RTP port */
        } else if ((kind & EP_RTP) && n >= 12 && !((ptb & 0x7f) >= 72 && (ptb & 0x7f) <= 76)) {
            handle_rtp(e, p, a, b);
        }
        return;
    }
    if (e->heuristic && p->sport >= 1024 && p->dport >= 1024) {
        /* protocol detection: version 2 headers on unannounced ports */
        if (rtcp_type && ((uint32_t) be16(r + 2) + 1) * 4 <= n) {
            count(e, CNT_RTCP, (uint32_t) p->ipsize);
        } else if (n >= 12 && ((ptb & 0x7f) <= 34 || (ptb & 0x7f) >= 96) && (!(p->sport & 1) || !(p->dport & 1))) {
            count(e, CNT_RTP, (uint32_t) p->ipsize);
        }
    }
}

static void handle_tcp(sn_engine *e, pkt_t *p)
{
    if (p->sport == e->cfg.sip_port || p->dport == e->cfg.sip_port) {
        count(e, CNT_SIP, (uint32_t) p->ipsize);
        tcp_sip(e, p);
    } else if (p->sport == e->cfg.skinny_port || p->dport == e->cfg.skinny_port) {
        count(e, CNT_SKINNY, (uint32_t) p->ipsize);
    } else if (p->sport == e->cfg.h225_port || p->dport == e->cfg.h225_port) {
        count(e, CNT_H323, (uint32_t) p->ipsize);
    }
}

static void handle_ipv4(sn_engine *e, int64_t ts, const uint8_t *ip, uint32_t avail)
{
    if (avail < 20 || (ip[0] >> 4) != 4) {
        return;
    }
    uint32_t ihl = (uint32_t) (ip[0] & 15) * 4;
    uint32_t tot = be16(ip + 2);
    if (ihl < 20 || avail < ihl || tot < ihl) {
        return;
    }
    count(e, CNT_IP, tot);
    pkt_t p;
    memset(&p, 0, sizeof(p));
    p.ts = ts;
    p.proto = ip[9];
    p.src = be32(ip + 12);
    p.dst = be32(ip + 16);
    p.ipsize = (int) tot;
    uint32_t have = avail < tot ? avail : tot;
    int truncated = avail < tot;
    const uint8_t *l4 = ip + ihl;
    uint32_t l4len = tot - ihl;
    uint32_t l4have = have - ihl;
    uint8_t *whole = NULL;
    uint16_t fo = be16(ip + 6);
    if ((fo & 0x2000) || (fo & 0x1fff)) {
        if (truncated || p.proto != 17) {
            return;
        }
        uint32_t wlen = 0;
        whole = frag_add(e, &p, be16(ip + 4), (uint32_t) (fo & 0x1fff) * 8, (fo & 0x2000) != 0, l4, l4len, &wlen);
        if (whole == NULL) {
            return;
        }
        l4 = whole;
        l4len = l4have = wlen;
        p.ipsize = (int) (ihl + wlen);
    }
    if (p.proto == 17 && l4have >= 8) {
        uint32_t ulen = be16(l4 + 4);
        if (ulen < 8 || ulen > l4len) {
            ulen = l4len;
        }
        p.sport = be16(l4);
        p.dport = be16(l4 + 2);
        p.payload = l4 + 8;
        p.plen = (ulen < l4have ? ulen : l4have) - 8;
        p.truncated = l4have < ulen;
        handle_udp(e, &p);
    } else if (p.proto == 6 && l4have >= 20) {
        uint32_t doff = (uint32_t) (l4[12] >> 4) * 4;
        if (doff < 20 || doff > l4have) {
            free(whole);
            return;
        }
        p.sport = be16(l4);
        p.dport = be16(l4 + 2);
        p.seq = be32(l4 + 4);
        p.tcpflags = l4[13];
        p.payload = l4 + doff;
        p.plen = l4have - doff;
        p.truncated = l4have < l4len;
        handle_tcp(e, &p);
    }
    free(whole);
}

void engine_packet(sn_engine *e, int dlt, const struct pcap_pkthdr *h, const uint8_t *d)
{
    int64_t ts = (int64_t) h->ts.tv_sec * US + h->ts.tv_usec;
    uint32_t n = h->caplen;
    uint32_t off = 0;
    uint16_t type = 0;
    if (!e->have_first) {
        e->have_first = 1;
        e->first_us = ts;
    }
    advance(e, ts);
    switch (dlt) {
    case DLT_EN10MB:
        if (n < 14) {
            return;
        }
        type = be16(d + 12);
        off = 14;
        while ((type == 0x8100 || type == 0x88a8 || type == 0x9100) && off + 4 <= n) {
            type = be16(d + off + 2);
            off += 4;
        }
        break;
    case DLT_LINUX_SLL:
        if (n < 16) {
            return;
        }
        type = be16(d + 14);
        off = 16;
        while ((type == 0x8100 || type == 0x88a8) && off + 4 <= n) {
            type = be16(d + off + 2);
            off += 4;
        }
        break;
#ifdef DLT_LINUX_SLL2
    case DLT_LINUX_SLL2:
        if (n < 20) {
            return;
        }
        type = be16(d);
        off = 20;
        break;
#endif
    case DLT_NULL:
    case DLT_LOOP: {
        if (n < 4) {
            return;
        }
        uint32_t fam;
        memcpy(&fam, d, 4);
        if (dlt == DLT_LOOP) {
            fam = ntohl(fam);
        }
        if (fam != 2 && ntohl(fam) != 2) {
            return;
        }
        type = 0x0800;
        off = 4;
        break;
    }
    case DLT_RAW:
#ifdef DLT_IPV4
    case DLT_IPV4:
#endif
        type = 0x0800;
        off = 0;
        break;
    default:
        return;
    }
    if (type != 0x0800 || off >= n) {
        return;
    }
    handle_ipv4(e, ts, d + off, n - off);
}

/* ------------------------------------------------------------------ lifecycle */

sn_engine *engine_new(const sn_config *cfg, int emit, int heuristic, volatile int *stop)
{
    sn_engine *e = calloc(1, sizeof(sn_engine));
    if (e == NULL) {
        return NULL;
    }
    e->cfg = *cfg;
    e->emit = emit;
    e->heuristic = heuristic;
    e->stop = stop;
    ht_init(&e->endpoints);
    ht_init(&e->streams);
    ht_init(&e->ssrcs);
    ht_init(&e->tcpflows);
    ht_init(&e->frags);
    return e;
}

void engine_set_config(sn_engine *e, const sn_config *cfg)
{
    e->cfg = *cfg;
}

void engine_idle(sn_engine *e, int64_t wall_us)
{
    advance(e, wall_us);
}

void engine_finish(sn_engine *e)
{
    if (!e->have_clock) {
        return;
    }
    int64_t now = e->clock_us;
    for (stream *s = e->s_head; s != NULL; s = s->next) {
        if (s->pkts != s->pkts_at_report) {
            stream_report(e, s, now);
        }
    }
    traffic_record(e, now);
    /* the capture ended: every stream is silent from here on */
    int64_t unmon = (int64_t) (e->cfg.unmon_value > 0 ? e->cfg.unmon_value : 60) * US;
    while (e->s_head != NULL) {
        stream *s = e->s_head;
        int64_t stamp = s->last_us + unmon;
        if (stamp < e->last_stamp_us) {
            stamp = e->last_stamp_us;
        }
        stream_stopped(e, s, stamp);
    }
}

void engine_counts(const sn_engine *e, sn_counts *out)
{
    *out = e->tot;
}

void engine_free(sn_engine *e)
{
    if (e == NULL) {
        return;
    }
    while (e->s_head != NULL) {
        stream_unlink(e, e->s_head);
    }
    ht_free(&e->endpoints);
    ht_free(&e->streams);
    ht_free(&e->ssrcs);
    ht_sweep(&e->tcpflows, sweep_tcp, &(sweep_ctx) { INT64_MAX, -1 });
    free(e->tcpflows.b);
    ht_sweep(&e->frags, sweep_frag, &(sweep_ctx) { INT64_MAX, -1 });
    free(e->frags.b);
    free(e);
}
