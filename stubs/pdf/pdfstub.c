/*
 * Stand-in for the native PDF renderer "pdf" (libpdf.so) that com.obnomex.pdf.engine.PDFCore
 * loads. It is not a renderer: it reads the page count and the page sizes from the PDF file and
 * fills the requested bitmap window plainly, white with a grey line on the page's edges, so that
 * the reader, its services and their tests run on a machine without the real library.
 *
 * The seven native methods of PDFCore, in the JNI names of that class:
 *   int     openFile(String path, int resolution)   page count, <= 0 on failure. A directory
 *                                                    stands for <dir>/<dir name up to the first
 *                                                    dot>.pdf. resolution is not used.
 *   void    releaseFile()
 *   void    selectPage(int index)
 *   int     getPageWidth(int index), getPageHeight(int index)   in PDF points (MediaBox,
 *                                                    /Rotate 90 or 270 swaps them)
 *   boolean renderPage(int index, Bitmap dst, int pageW, int pageH, int x, int y, int w, int h)
 *   boolean renderSelectedPage(Bitmap dst, int pageW, int pageH, int x, int y, int w, int h)
 * Rendering writes the (x, y, w, h) window of the page scaled to pageW x pageH into the top left
 * of dst, through Bitmap.setPixels (so it needs no libjnigraphics and works with Robolectric's
 * Bitmap as well as Android's).
 *
 * PDF reading is plain: the page objects ("/Type /Page") are taken in file order with their
 * MediaBox, inherited from a "/Type /Pages" object when missing; when built with zlib
 * (HAVE_ZLIB, as build.sh does where zlib.h is found) the Flate-compressed object streams are
 * read too. Pages that still cannot be read are counted from the largest "/Count" of the page
 * tree and get the page tree's MediaBox (or the first of the file, or A4). State is kept per
 * PDFCore object, since PDFCore has no handle field; several documents may be open at once.
 *
 * Build: stubs/pdf/build.sh OUT_DIR
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define DEFAULT_W 595
#define DEFAULT_H 842
#define EDGE_COLOR ((jint) 0xFFBDBDBD)
#define PAGE_COLOR ((jint) 0xFFFFFFFF)

typedef struct Doc {
    jweak owner;
    int count;
    int *widths;
    int *heights;
    int selected;
    struct Doc *next;
} Doc;

static Doc *docs = NULL;
static pthread_mutex_t docs_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- reading the PDF ---- */

static char *read_file(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    if (fseek(f, 0, SEEK_END) != 0) { fclose(f); return NULL; }
    long n = ftell(f);
    if (n <= 0) { fclose(f); return NULL; }
    rewind(f);
    char *buf = malloc((size_t) n + 1);
    if (!buf) { fclose(f); return NULL; }
    if (fread(buf, 1, (size_t) n, f) != (size_t) n) { free(buf); fclose(f); return NULL; }
    buf[n] = 0;
    fclose(f);
    *len = n;
    return buf;
}

/* First occurrence of needle in [from, to), or NULL. */
static const char *find(const char *from, const char *to, const char *needle) {
    size_t nl = strlen(needle);
    for (const char *p = from; p + nl <= to; p++) {
        if (*p == needle[0] && memcmp(p, needle, nl) == 0) return p;
    }
    return NULL;
}

static int is_delim(char c) {
    return c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '\f' || c == 0
        || c == '/' || c == '<' || c == '>' || c == '[' || c == ']' || c == '(' || c == ')';
}

static const char *skip_ws(const char *p, const char *to) {
    while (p < to && (*p == ' ' || *p == '\r' || *p == '\n' || *p == '\t' || *p == '\f' || *p == 0)) p++;
    return p;
}

/* Parses "/MediaBox [a b c d]" in [from, to) into w, h. */
static int media_box(const char *from, const char *to, int *w, int *h) {
    const char *p = find(from, to, "/MediaBox");
    if (!p) return 0;
    p = skip_ws(p + 9, to);
    if (p >= to || *p != '[') return 0;
    p++;
    double v[4];
    for (int i = 0; i < 4; i++) {
        p = skip_ws(p, to);
        char *end;
        v[i] = strtod(p, &end);
        if (end == p) return 0;
        p = end;
    }
    double bw = v[2] - v[0], bh = v[3] - v[1];
    if (bw < 0) bw = -bw;
    if (bh < 0) bh = -bh;
    if (bw < 1 || bh < 1) return 0;
    *w = (int) (bw + 0.5);
    *h = (int) (bh + 0.5);
    return 1;
}

static int rotation(const char *from, const char *to) {
    const char *p = find(from, to, "/Rotate");
    if (!p) return 0;
    return atoi(skip_ws(p + 7, to));
}

/* The dictionary around p: from its "<<" to just after the matching ">>". */
static void dict_bounds(const char *buf, const char *end, const char *p, const char **ds, const char **de) {
    const char *s = p;
    int depth = 0;
    while (s - buf >= 2) {
        if (s[-2] == '>' && s[-1] == '>') { depth++; s -= 2; continue; }
        if (s[-2] == '<' && s[-1] == '<') {
            s -= 2;
            if (depth == 0) break;
            depth--;
            continue;
        }
        s--;
    }
    const char *e = s;
    depth = 0;
    while (e + 1 < end) {
        if (e[0] == '<' && e[1] == '<') { depth++; e += 2; continue; }
        if (e[0] == '>' && e[1] == '>') {
            e += 2;
            if (--depth <= 0) break;
            continue;
        }
        e++;
    }
    *ds = s;
    *de = e < end ? e : end;
}

typedef struct Scan {
    int *ws, *hs;
    int n, cap;
    int max_count;
    int pages_w, pages_h, have_pages_box;
    int default_w, default_h;
} Scan;

/* Collects the page objects and page tree counts of [from, to). Returns 0 when out of memory. */
static int scan_region(const char *from, const char *to, Scan *sc) {
    for (const char *p = find(from, to, "/Type"); p; p = find(p + 5, to, "/Type")) {
        const char *q = skip_ws(p + 5, to);
        if (q + 5 > to || memcmp(q, "/Page", 5) != 0) continue;
        const char *ds, *de;
        dict_bounds(from, to, q, &ds, &de);
        if (q + 6 <= to && q[5] == 's' && is_delim(q + 6 < to ? q[6] : 0)) {
            /* a page tree node */
            const char *c = find(ds, de, "/Count");
            if (c) {
                int cnt = atoi(skip_ws(c + 6, de));
                if (cnt > sc->max_count) sc->max_count = cnt;
            }
            if (!sc->have_pages_box && media_box(ds, de, &sc->pages_w, &sc->pages_h)) sc->have_pages_box = 1;
            continue;
        }
        if (!is_delim(q + 5 < to ? q[5] : 0)) continue;
        int w = 0, h = 0;
        if (!media_box(ds, de, &w, &h)) {
            if (sc->have_pages_box) { w = sc->pages_w; h = sc->pages_h; }
            else { w = sc->default_w; h = sc->default_h; }
        }
        int rot = rotation(ds, de);
        if (rot % 180 == 90 || rot % 180 == -90) { int t = w; w = h; h = t; }
        if (sc->n == sc->cap) {
            int cap = sc->cap * 2;
            int *nw = realloc(sc->ws, sizeof(int) * cap);
            if (!nw) return 0;
            sc->ws = nw;
            int *nh = realloc(sc->hs, sizeof(int) * cap);
            if (!nh) return 0;
            sc->hs = nh;
            sc->cap = cap;
        }
        sc->ws[sc->n] = w;
        sc->hs[sc->n] = h;
        sc->n++;
    }
    return 1;
}

#ifdef HAVE_ZLIB
#include <zlib.h>

/* Inflates [from, to); returns a malloc'd buffer (NUL-terminated) or NULL. */
static char *inflate_all(const char *from, const char *to, long *out_len) {
    size_t cap = (size_t) (to - from) * 4 + 1024, len = 0;
    char *out = malloc(cap + 1);
    if (!out) return NULL;
    z_stream zs;
    memset(&zs, 0, sizeof(zs));
    if (inflateInit(&zs) != Z_OK) { free(out); return NULL; }
    zs.next_in = (Bytef *) from;
    zs.avail_in = (uInt) (to - from);
    int r;
    do {
        if (len == cap) {
            cap *= 2;
            char *n = realloc(out, cap + 1);
            if (!n) { inflateEnd(&zs); free(out); return NULL; }
            out = n;
        }
        zs.next_out = (Bytef *) out + len;
        zs.avail_out = (uInt) (cap - len);
        r = inflate(&zs, Z_NO_FLUSH);
        len = cap - zs.avail_out;
    } while (r == Z_OK);
    inflateEnd(&zs);
    if (r != Z_STREAM_END && len == 0) { free(out); return NULL; }
    out[len] = 0;
    *out_len = (long) len;
    return out;
}

/* Scans the Flate-compressed object streams (/Type /ObjStm) of the file too. */
static int scan_object_streams(const char *buf, const char *end, Scan *sc) {
    for (const char *p = find(buf, end, "/ObjStm"); p; p = find(p + 7, end, "/ObjStm")) {
        const char *ds, *de;
        dict_bounds(buf, end, p, &ds, &de);
        if (!find(ds, de, "/FlateDecode")) continue;
        const char *st = skip_ws(de, end);
        if (st + 6 > end || memcmp(st, "stream", 6) != 0) continue;
        st += 6;
        if (st < end && *st == '\r') st++;
        if (st < end && *st == '\n') st++;
        const char *en = find(st, end, "endstream");
        if (!en) continue;
        long len = 0;
        char *data = inflate_all(st, en, &len);
        if (!data) continue;
        int ok = scan_region(data, data + len, sc);
        free(data);
        if (!ok) return 0;
    }
    return 1;
}
#endif

/* Fills doc from the file; returns the page count, 0 if none was found, -1 if unreadable. */
static int parse_pdf(const char *path, Doc *doc) {
    long len = 0;
    char *buf = read_file(path, &len);
    if (!buf) return -1;
    const char *end = buf + len;
    if (len < 5 || memcmp(buf, "%PDF", 4) != 0) { free(buf); return -1; }

    Scan sc;
    memset(&sc, 0, sizeof(sc));
    sc.cap = 16;
    sc.default_w = DEFAULT_W;
    sc.default_h = DEFAULT_H;
    sc.ws = malloc(sizeof(int) * sc.cap);
    sc.hs = malloc(sizeof(int) * sc.cap);
    int ok = sc.ws && sc.hs;
    if (ok) media_box(buf, end, &sc.default_w, &sc.default_h);
    if (ok) ok = scan_region(buf, end, &sc);
#ifdef HAVE_ZLIB
    if (ok && (sc.n == 0 || sc.n < sc.max_count)) ok = scan_object_streams(buf, end, &sc);
#endif
    free(buf);
    if (!ok) { free(sc.ws); free(sc.hs); return -1; }

    int count = sc.n;
    if (sc.max_count > count) {
        /* page objects that could not be read: the page tree's count, sized like the others */
        int w = sc.have_pages_box ? sc.pages_w : (sc.n > 0 ? sc.ws[0] : sc.default_w);
        int h = sc.have_pages_box ? sc.pages_h : (sc.n > 0 ? sc.hs[0] : sc.default_h);
        int *nw = realloc(sc.ws, sizeof(int) * sc.max_count);
        if (nw) sc.ws = nw;
        int *nh = realloc(sc.hs, sizeof(int) * sc.max_count);
        if (nh) sc.hs = nh;
        if (!nw || !nh) { free(sc.ws); free(sc.hs); return -1; }
        for (int i = sc.n; i < sc.max_count; i++) { sc.ws[i] = w; sc.hs[i] = h; }
        count = sc.max_count;
    }
    if (count <= 0) { free(sc.ws); free(sc.hs); return 0; }
    doc->count = count;
    doc->widths = sc.ws;
    doc->heights = sc.hs;
    doc->selected = 0;
    return count;
}

/* A directory stands for <dir>/<dir name up to the first dot>.pdf. */
static char *resolve_path(const char *path) {
    struct stat st;
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) return strdup(path);
    size_t l = strlen(path);
    while (l > 1 && path[l - 1] == '/') l--;
    const char *name = path + l;
    while (name > path && name[-1] != '/') name--;
    size_t nl = (size_t) (path + l - name);
    const char *dot = memchr(name, '.', nl);
    if (dot && dot > name) nl = (size_t) (dot - name);
    char *out = malloc(l + 1 + nl + 5);
    if (!out) return NULL;
    memcpy(out, path, l);
    out[l] = '/';
    memcpy(out + l + 1, name, nl);
    strcpy(out + l + 1 + nl, ".pdf");
    return out;
}

/* ---- per-object state ---- */

static void free_doc(JNIEnv *env, Doc *d) {
    (*env)->DeleteWeakGlobalRef(env, d->owner);
    free(d->widths);
    free(d->heights);
    free(d);
}

/* Unlinks and frees the state of thiz and of collected owners. Call with docs_lock held. */
static void drop_docs(JNIEnv *env, jobject thiz) {
    Doc **pp = &docs;
    while (*pp) {
        Doc *d = *pp;
        if ((thiz && (*env)->IsSameObject(env, d->owner, thiz)) || (*env)->IsSameObject(env, d->owner, NULL)) {
            *pp = d->next;
            free_doc(env, d);
        } else {
            pp = &d->next;
        }
    }
}

/* Call with docs_lock held. */
static Doc *find_doc(JNIEnv *env, jobject thiz) {
    for (Doc *d = docs; d; d = d->next) {
        if ((*env)->IsSameObject(env, d->owner, thiz)) return d;
    }
    return NULL;
}

/* ---- filling the bitmap ---- */

static jboolean fill_window(JNIEnv *env, jobject bitmap, jint pageW, jint pageH, jint x, jint y, jint w, jint h) {
    if (!bitmap || w <= 0 || h <= 0) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (!getWidth || !getHeight || !setPixels) return JNI_FALSE;
    jint bw = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint bh = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    jint cw = w < bw ? w : bw;
    jint ch = h < bh ? h : bh;
    if (cw <= 0 || ch <= 0) return JNI_FALSE;

    jintArray arr = (*env)->NewIntArray(env, cw * ch);
    if (!arr) return JNI_FALSE;
    jint *px = malloc(sizeof(jint) * (size_t) cw * (size_t) ch);
    if (!px) return JNI_FALSE;
    for (jint j = 0; j < ch; j++) {
        jint py = y + j;
        for (jint i = 0; i < cw; i++) {
            jint pxx = x + i;
            int edge = pxx == 0 || py == 0 || pxx == pageW - 1 || py == pageH - 1;
            px[(size_t) j * cw + i] = edge ? EDGE_COLOR : PAGE_COLOR;
        }
    }
    (*env)->SetIntArrayRegion(env, arr, 0, cw * ch, px);
    free(px);
    (*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, cw, 0, 0, cw, ch);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* ---- the natives ---- */

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring jpath, jint resolution) {
    (void) resolution;
    if (!jpath) return -1;
    const char *cpath = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!cpath) return -1;
    char *path = resolve_path(cpath);
    (*env)->ReleaseStringUTFChars(env, jpath, cpath);
    if (!path) return -1;

    Doc *doc = calloc(1, sizeof(Doc));
    if (!doc) { free(path); return -1; }
    int count = parse_pdf(path, doc);
    free(path);

    pthread_mutex_lock(&docs_lock);
    drop_docs(env, thiz);
    if (count > 0) {
        doc->owner = (*env)->NewWeakGlobalRef(env, thiz);
        doc->next = docs;
        docs = doc;
    } else {
        free(doc);
    }
    pthread_mutex_unlock(&docs_lock);
    return count;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&docs_lock);
    drop_docs(env, thiz);
    pthread_mutex_unlock(&docs_lock);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject thiz, jint index) {
    pthread_mutex_lock(&docs_lock);
    Doc *d = find_doc(env, thiz);
    if (d) d->selected = index;
    pthread_mutex_unlock(&docs_lock);
}

static jint page_size(JNIEnv *env, jobject thiz, jint index, int height) {
    jint v = 0;
    pthread_mutex_lock(&docs_lock);
    Doc *d = find_doc(env, thiz);
    if (d && index >= 0 && index < d->count) v = height ? d->heights[index] : d->widths[index];
    pthread_mutex_unlock(&docs_lock);
    return v;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject thiz, jint index) {
    return page_size(env, thiz, index, 0);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject thiz, jint index) {
    return page_size(env, thiz, index, 1);
}

static jboolean render(JNIEnv *env, jobject thiz, jint index, int use_selected, jobject bitmap,
                       jint pageW, jint pageH, jint x, jint y, jint w, jint h) {
    pthread_mutex_lock(&docs_lock);
    Doc *d = find_doc(env, thiz);
    int ok = d != NULL;
    if (ok && use_selected) index = d->selected;
    if (ok) ok = index >= 0 && index < d->count;
    pthread_mutex_unlock(&docs_lock);
    if (!ok || pageW <= 0 || pageH <= 0) return JNI_FALSE;
    return fill_window(env, bitmap, pageW, pageH, x, y, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject thiz, jint index, jobject bitmap,
        jint pageW, jint pageH, jint x, jint y, jint w, jint h) {
    return render(env, thiz, index, 0, bitmap, pageW, pageH, x, y, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject thiz, jobject bitmap,
        jint pageW, jint pageH, jint x, jint y, jint w, jint h) {
    return render(env, thiz, 0, 1, bitmap, pageW, pageH, x, y, w, h);
}
