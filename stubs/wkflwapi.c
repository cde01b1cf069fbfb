/*
 * Stand-in for libwkflwapi, the native DocPortal connector library. It is not DocPortal's code:
 * it plays a one-host DocPortal with just the functions that jdpconnect calls, so that the
 * library's jobs run without a DocPortal installation. It keeps the object states, customparams,
 * customfunction calls and collections it is given in memory, answers the server's own
 * customfunctions (":server:", "dpserverplugin"/"getobjectdata"), hands every other customfunction
 * call to the host's handler, reads host actions from standard input in dpinit_enterMsgLoop
 * (Object|Id|State|parentname=..|parentid=..|p:key=value|a:key=value, one a line), and prints a
 * line "wkflwapi stand-in: ..." to stderr for each call that changes its state.
 * DocPortal's own plugins are not rebuilt: a plugin function answers its in values.
 */
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define DP_NO_ERROR 0
#define DP_ERROR -1
#define DP_ALREADY_INITIALIZED -2
#define DP_OBJECT_NAME_UNKNOWN -5
#define DP_USER_FUNCTION_TIMEOUT -11
#define DP_NOT_YET_INITIALIZED -16
#define DP_COLLECTION_UNKNOWN -21
#define DP_COLLECTION_WRONG_TYPE -22
#define DP_INVALID_VALUE -24
#define DP_CUSTOMFUNCTION_UNKNOWN -28
#define DP_CUSTOMFUNCTION_RECEIVER_UNKNOWN -29
#define DP_NO_MORE_ELEMENTS -33
#define DP_CUSTOMPARAM_UNKNOWN -34
#define DP_NO_PENDING_CUSTOMFUNCTIONRESULT -35

#define MAX_COLUMNS 25
#define SERIAL_WAIT_SECONDS 5
#define SYNCHRONOUS_WAIT_SECONDS 30

/* One mutex guards all state; it is never held while a callback into the host runs. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

/* Each line goes out in one write, so that the host's own output on stderr cannot split it. */
static void say(const char* format, ...)
{
    char message[4000];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);
    fprintf(stderr, "wkflwapi stand-in: %s\n", message);
}

static const char* text(const char* s)
{
    return s != NULL ? s : "";
}

static char* copy(const char* s)
{
    return strdup(text(s));
}

static void* grow(void* items, int* capacity, int count, size_t size)
{
    if (count < *capacity) {
        return items;
    }
    while (count >= *capacity) {
        *capacity = *capacity > 0 ? *capacity * 2 : 8;
    }
    return realloc(items, (size_t)*capacity * size);
}

/* Text that a function returns to its caller stays valid for the next 16 returns on that thread. */
static __thread void* handed[16];
static __thread int handed_next;

static void* hand_out(void* p)
{
    free(handed[handed_next]);
    handed[handed_next] = p;
    handed_next = (handed_next + 1) % 16;
    return p;
}

/* A growing text. */
typedef struct {
    char* s;
    size_t length, capacity;
} text_t;

static void text_add(text_t* t, const char* s, size_t n)
{
    if (t->length + n + 1 > t->capacity) {
        t->capacity = (t->length + n + 1) * 2;
        t->s = realloc(t->s, t->capacity);
    }
    memcpy(t->s + t->length, s, n);
    t->length += n;
    t->s[t->length] = '\0';
}

static void text_put(text_t* t, const char* s)
{
    text_add(t, s, strlen(s));
}

/* Key and value pairs, in order. */
typedef struct {
    char* key;
    char* value;
} pair_t;

typedef struct {
    pair_t* items;
    int count, capacity;
} pairs_t;

static void pairs_add(pairs_t* pairs, const char* key, const char* value)
{
    pairs->items = grow(pairs->items, &pairs->capacity, pairs->count, sizeof(pair_t));
    pairs->items[pairs->count].key = copy(key);
    pairs->items[pairs->count].value = copy(value);
    pairs->count++;
}

static void pairs_free(pairs_t* pairs)
{
    for (int i = 0; i < pairs->count; i++) {
        free(pairs->items[i].key);
        free(pairs->items[i].value);
    }
    free(pairs->items);
}

/* ------------------------------------------------------------------ helper */

const char* dphelper_getConnectorBuildTime(void)
{
    return __DATE__ " " __TIME__;
}

const char* dphelper_getConnectorBuildRevision(void)
{
    return "stand-in 1";
}

void dphelper_logMessage(const char* where, const char* function, int level, const char* message)
{
    say("log %d %s.%s: %s", level, text(where), text(function), text(message));
}

/* ------------------------------------------------------------------ host */

typedef struct {
    int (*beginHostAction)(int actionId, const char* object, const char* id, const char* state, const char* origin);
    int (*setParentObject)(int actionId, const char* parentName, const char* parentId);
    int (*setActionProperty)(int actionId, const char* name, const char* value);
    int (*commitObjectState)(int actionId);
    int (*setActionAnnotation)(int actionId, const char* name, const char* value);
} host_api_t;

typedef int (*customfunction_cb)(const char* function, const char* param, const char* callId);

typedef struct {
    char* function;
    customfunction_cb callback;
} handler_t;

static int host_id;
static host_api_t host_api;
static handler_t* handlers;
static int handler_count, handler_capacity;
static int last_action_id;
static int serial_released;

int dpinit_start(const char* path, const char* workstation)
{
    pthread_mutex_lock(&lock);
    int r = host_id != 0 ? DP_ALREADY_INITIALIZED : DP_NO_ERROR;
    if (r == DP_NO_ERROR) {
        host_id = 1;
    }
    pthread_mutex_unlock(&lock);
    say("start %s %s: %d", text(path), text(workstation), r);
    return r;
}

int dpinit_getHostId(void)
{
    pthread_mutex_lock(&lock);
    int id = host_id != 0 ? host_id : DP_NOT_YET_INITIALIZED;
    pthread_mutex_unlock(&lock);
    return id;
}

int dpinit_setDbPath(const char* name, const char* file, const char* type)
{
    say("db path %s %s %s", text(name), text(file), text(type));
    return DP_NO_ERROR;
}

int dpinit_setHostinformation(const char* key, const char* value)
{
    say("host information %s=%s", text(key), text(value));
    return DP_NO_ERROR;
}

int dpinit_setSupportedHostactionObjects(const char* object)
{
    say("supported host action object %s", text(object));
    return DP_NO_ERROR;
}

int dpinit_setSupportedHostactionObjectState(const char* object, const char* state)
{
    say("supported host action state %s %s", text(object), text(state));
    return DP_NO_ERROR;
}

int dpinit_setSupportedHostactionProperty(const char* object, const char* property)
{
    say("supported host action property %s %s", text(object), text(property));
    return DP_NO_ERROR;
}

int dpinit_setObjectstateFlags(const char* object, int flags)
{
    say("object state flags %s %d", text(object), flags);
    return DP_NO_ERROR;
}

int dpinit_setObjectstatePropertyFlags(const char* object, const char* property, int flags)
{
    say("object state property flags %s %s %d", text(object), text(property), flags);
    return DP_NO_ERROR;
}

int dpinit_setFlags(int flags)
{
    say("flags %d", flags);
    return DP_NO_ERROR;
}

void dpinit_setHostAPI(const host_api_t* api)
{
    pthread_mutex_lock(&lock);
    host_api = *api;
    pthread_mutex_unlock(&lock);
    say("host API set");
}

int dpinit_done(void)
{
    say("host %d ready", dpinit_getHostId());
    return DP_NO_ERROR;
}

int dpinit_hostShutdown(void)
{
    pthread_mutex_lock(&lock);
    host_id = 0;
    memset(&host_api, 0, sizeof(host_api));
    for (int i = 0; i < handler_count; i++) {
        free(handlers[i].function);
    }
    handler_count = 0;
    pthread_mutex_unlock(&lock);
    say("host shut down");
    return DP_NO_ERROR;
}

void dpstate_releaseSerialProcessing(void)
{
    pthread_mutex_lock(&lock);
    serial_released = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    say("serial processing released");
}

static void wait_until(struct timespec* deadline, int seconds)
{
    clock_gettime(CLOCK_REALTIME, deadline);
    deadline->tv_sec += seconds;
}

/* Hands one line "Object|Id|State|parentname=..|parentid=..|p:key=value|a:key=value" to the host. */
static void deliver_host_action(char* line)
{
    char* fields[3];
    char *parent_name = "", *parent_id = "";
    pairs_t properties = {0}, annotations = {0};
    int serial = 0, n = 0;
    char* field;
    while ((field = strsep(&line, "|")) != NULL) {
        char* value = strchr(field, '=');
        if (n < 3) {
            fields[n++] = field;
            continue;
        }
        if (value == NULL) {
            continue;
        }
        *value++ = '\0';
        if (strcmp(field, "parentname") == 0) {
            parent_name = value;
        } else if (strcmp(field, "parentid") == 0) {
            parent_id = value;
        } else if (strncmp(field, "p:", 2) == 0) {
            pairs_add(&properties, field + 2, value);
        } else if (strncmp(field, "a:", 2) == 0) {
            pairs_add(&annotations, field + 2, value);
            serial |= strcasecmp(field + 2, "assist::serialprocessing") == 0 && strcasecmp(value, "true") == 0;
        }
    }
    pthread_mutex_lock(&lock);
    host_api_t api = host_api;
    int action = ++last_action_id;
    serial_released = 0;
    pthread_mutex_unlock(&lock);
    if (n < 3 || api.beginHostAction == NULL) {
        say("host action ignored: %s", n < 3 ? "it needs Object|Id|State" : "no host API");
    } else {
        say("host action %d: %s %s %s", action, fields[0], fields[1], fields[2]);
        api.beginHostAction(action, fields[0], fields[1], fields[2], "");
        if (*parent_name != '\0' || *parent_id != '\0') {
            api.setParentObject(action, parent_name, parent_id);
        }
        for (int i = 0; i < properties.count; i++) {
            api.setActionProperty(action, properties.items[i].key, properties.items[i].value);
        }
        for (int i = 0; i < annotations.count; i++) {
            api.setActionAnnotation(action, annotations.items[i].key, annotations.items[i].value);
        }
        api.commitObjectState(action);
        if (serial) {
            struct timespec deadline;
            wait_until(&deadline, SERIAL_WAIT_SECONDS);
            pthread_mutex_lock(&lock);
            while (!serial_released && pthread_cond_timedwait(&changed, &lock, &deadline) != ETIMEDOUT) {
            }
            int released = serial_released;
            pthread_mutex_unlock(&lock);
            say("host action %d %s", action, released ? "released" : "not released within 5 s");
        }
    }
    pairs_free(&properties);
    pairs_free(&annotations);
}

void dpinit_enterMsgLoop(void)
{
    char line[8192];
    say("message loop reads host actions from standard input");
    while (fgets(line, sizeof(line), stdin) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] != '\0') {
            deliver_host_action(line);
        }
    }
    say("message loop ends");
}

/* ------------------------------------------------------------------ object states */

typedef struct object {
    int handle;
    char *name, *id, *state, *parent_name, *parent_id;
    pairs_t properties, annotations;
    struct object* next;
} object_t;

static object_t* pending_objects;
static object_t* objects;
static int last_handle;

static object_t** find_object(object_t** list, int handle, const char* name, const char* id)
{
    for (; *list != NULL; list = &(*list)->next) {
        object_t* o = *list;
        if (name != NULL ? strcmp(o->name, name) == 0 && strcmp(o->id, id) == 0 : o->handle == handle) {
            return list;
        }
    }
    return NULL;
}

static void object_free(object_t* o)
{
    free(o->name);
    free(o->id);
    free(o->state);
    free(o->parent_name);
    free(o->parent_id);
    pairs_free(&o->properties);
    pairs_free(&o->annotations);
    free(o);
}

int dpstate_beginObjectState(const char* name, const char* id, const char* state, int actionId)
{
    object_t* o = calloc(1, sizeof(object_t));
    o->name = copy(name);
    o->id = copy(id);
    o->state = copy(state);
    o->parent_name = copy("");
    o->parent_id = copy("");
    pthread_mutex_lock(&lock);
    o->handle = ++last_handle;
    o->next = pending_objects;
    pending_objects = o;
    pthread_mutex_unlock(&lock);
    return o->handle;
}

/* Adds to the object of the handle: 'r' the parent, 'p' a property, 'a' an annotation. */
static int set_object(int handle, char what, const char* key, const char* value)
{
    pthread_mutex_lock(&lock);
    object_t** found = find_object(&pending_objects, handle, NULL, NULL);
    if (found != NULL) {
        object_t* o = *found;
        if (what == 'r') {
            free(o->parent_name);
            free(o->parent_id);
            o->parent_name = copy(key);
            o->parent_id = copy(value);
        } else {
            pairs_add(what == 'p' ? &o->properties : &o->annotations, key, value);
        }
    }
    pthread_mutex_unlock(&lock);
    return found != NULL ? DP_NO_ERROR : DP_ERROR;
}

int dpstate_setParentObject(int handle, const char* name, const char* id)
{
    return set_object(handle, 'r', name, id);
}

int dpstate_setObjectProperty(int handle, const char* name, const char* value)
{
    return set_object(handle, 'p', name, value);
}

int dpstate_setObjectAnnotation(int handle, const char* name, const char* value)
{
    return set_object(handle, 'a', name, value);
}

/* Writes each pair as <prefix>key=value. */
static void put_pairs(text_t* t, const char* prefix, const pairs_t* pairs)
{
    for (int i = 0; i < pairs->count; i++) {
        text_put(t, prefix);
        text_put(t, pairs->items[i].key);
        text_put(t, "=");
        text_put(t, pairs->items[i].value);
    }
}

int dpstate_commitObjectState(int handle)
{
    pthread_mutex_lock(&lock);
    object_t** found = find_object(&pending_objects, handle, NULL, NULL);
    if (found == NULL) {
        pthread_mutex_unlock(&lock);
        return DP_ERROR;
    }
    object_t* o = *found;
    *found = o->next;
    object_t** old = find_object(&objects, 0, o->name, o->id);
    if (old != NULL) {
        object_t* replaced = *old;
        *old = replaced->next;
        object_free(replaced);
    }
    o->next = objects;
    objects = o;
    text_t line = {0};
    text_put(&line, "");
    put_pairs(&line, "|p:", &o->properties);
    put_pairs(&line, "|a:", &o->annotations);
    say("object state %s|%s|%s|parentname=%s|parentid=%s%s", o->name, o->id, o->state, o->parent_name, o->parent_id, line.s);
    pthread_mutex_unlock(&lock);
    free(line.s);
    return DP_NO_ERROR;
}

/* ------------------------------------------------------------------ plugin functions */

static int last_plugin_call;

int dpstate_callPluginFunction(const char* plugin, const char* function, int withOutValues,
                               const char* in1, const char* in2, const char* in3, const char* in4,
                               const char* in5, const char* in6, const char* in7,
                               const char** out1, const char** out2, const char** out3, const char** out4,
                               const char** out5, const char** out6, const char** out7)
{
    const char* in[7] = {in1, in2, in3, in4, in5, in6, in7};
    const char** out[7] = {out1, out2, out3, out4, out5, out6, out7};
    for (int i = 0; i < 7; i++) {
        if (out[i] != NULL) {
            *out[i] = hand_out(copy(in[i]));
        }
    }
    say("plugin function %s.%s", text(plugin), text(function));
    return DP_NO_ERROR;
}

typedef int (*pluginfunction_cb)(int callId, int error, const char* v1, const char* v2, const char* v3,
                                 const char* v4, const char* v5, const char* v6, const char* v7);

int dpstate_callPluginFunctionAsyncReturn(const char* plugin, const char* function,
                                          const char* in1, const char* in2, const char* in3, const char* in4,
                                          const char* in5, const char* in6, const char* in7,
                                          pluginfunction_cb callback, int* callId)
{
    pthread_mutex_lock(&lock);
    int id = ++last_plugin_call;
    pthread_mutex_unlock(&lock);
    if (callId != NULL) {
        *callId = id;
    }
    say("plugin function %s.%s, call %d", text(plugin), text(function), id);
    if (callback != NULL) {
        callback(id, DP_NO_ERROR, text(in1), text(in2), text(in3), text(in4), text(in5), text(in6), text(in7));
    }
    return DP_NO_ERROR;
}

/* ------------------------------------------------------------------ customparams */

enum { VALUE_STRING = 0, VALUE_CHILD = 1, VALUE_BINARY = 2 };

typedef struct {
    char* key;
    char* value;
    int type;
    int length;
} param_pair_t;

typedef struct param {
    char* name;
    param_pair_t* pairs;
    int count, capacity, cursor;
    struct param* next;
} param_t;

static param_t* params;
static int last_answer;

static param_t** find_param(const char* name)
{
    param_t** p = &params;
    while (name != NULL && *p != NULL && strcmp((*p)->name, name) != 0) {
        p = &(*p)->next;
    }
    return name != NULL && *p != NULL ? p : NULL;
}

static void clear_param(param_t* p)
{
    for (int i = 0; i < p->count; i++) {
        free(p->pairs[i].key);
        free(p->pairs[i].value);
    }
    p->count = 0;
    p->cursor = 0;
}

static param_t* new_param(const char* name)
{
    param_t** found = find_param(name);
    if (found != NULL) {
        clear_param(*found);
        return *found;
    }
    param_t* p = calloc(1, sizeof(param_t));
    p->name = copy(name);
    p->next = params;
    params = p;
    return p;
}

static void add_pair(const char* name, const char* key, const char* value, int type, int length)
{
    param_t** found = find_param(name);
    if (found == NULL) {
        return;
    }
    param_t* p = *found;
    p->pairs = grow(p->pairs, &p->capacity, p->count, sizeof(param_pair_t));
    param_pair_t* pair = &p->pairs[p->count++];
    pair->key = copy(key);
    pair->type = type;
    pair->length = length;
    if (type == VALUE_BINARY) {
        pair->value = malloc(length > 0 ? (size_t)length : 1);
        memcpy(pair->value, value, length > 0 ? (size_t)length : 0);
    } else {
        pair->value = copy(value);
    }
}

/* Deletes the param and its child params. */
static void delete_param(const char* name)
{
    param_t** found = find_param(name);
    if (found == NULL) {
        return;
    }
    param_t* p = *found;
    *found = p->next;
    for (int i = 0; i < p->count; i++) {
        if (p->pairs[i].type == VALUE_CHILD) {
            delete_param(p->pairs[i].value);
        }
    }
    clear_param(p);
    free(p->pairs);
    free(p->name);
    free(p);
}

/* The first string value of the key, NULL if it has none. */
static const char* param_value(const char* name, const char* key)
{
    param_t** found = find_param(name);
    for (int i = 0; found != NULL && i < (*found)->count; i++) {
        if ((*found)->pairs[i].type == VALUE_STRING && strcmp((*found)->pairs[i].key, key) == 0) {
            return (*found)->pairs[i].value;
        }
    }
    return NULL;
}

/* A new param for an answer of the stand-in itself; returns its name. */
static char* new_answer(void)
{
    char name[48];
    snprintf(name, sizeof(name), "wkflwapi:answer:%d", ++last_answer);
    return new_param(name)->name;
}

void custom_newCustomParam(const char* name)
{
    pthread_mutex_lock(&lock);
    new_param(name);
    pthread_mutex_unlock(&lock);
}

void custom_addCustomParamValue(const char* name, const char* key, const char* value)
{
    pthread_mutex_lock(&lock);
    add_pair(name, key, value, VALUE_STRING, 0);
    pthread_mutex_unlock(&lock);
}

void custom_addCustomParamBinaryValue(const char* name, const char* key, const char* value, int length)
{
    pthread_mutex_lock(&lock);
    add_pair(name, key, value, VALUE_BINARY, length);
    pthread_mutex_unlock(&lock);
}

void custom_addCustomParamChildParam(const char* name, const char* key, const char* child)
{
    pthread_mutex_lock(&lock);
    add_pair(name, key, child, VALUE_CHILD, 0);
    pthread_mutex_unlock(&lock);
}

int custom_toFront(const char* name)
{
    pthread_mutex_lock(&lock);
    param_t** found = find_param(name);
    if (found != NULL) {
        (*found)->cursor = 0;
    }
    pthread_mutex_unlock(&lock);
    return found != NULL ? DP_NO_ERROR : DP_CUSTOMPARAM_UNKNOWN;
}

int custom_getNextComplexCustomParamPair(const char* name, const char** key, const char** value, int* type)
{
    pthread_mutex_lock(&lock);
    param_t** found = find_param(name);
    int r = found == NULL ? DP_CUSTOMPARAM_UNKNOWN : (*found)->cursor >= (*found)->count ? DP_NO_MORE_ELEMENTS : DP_NO_ERROR;
    if (r == DP_NO_ERROR) {
        param_pair_t* pair = &(*found)->pairs[(*found)->cursor++];
        *key = pair->key;
        *value = pair->value;
        *type = pair->type;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

int custom_getCurrentCustomParamValueLength(const char* name)
{
    pthread_mutex_lock(&lock);
    param_t** found = find_param(name);
    int length = found != NULL && (*found)->cursor > 0 ? (*found)->pairs[(*found)->cursor - 1].length : 0;
    pthread_mutex_unlock(&lock);
    return length;
}

void custom_deleteCustomParam(const char* name)
{
    pthread_mutex_lock(&lock);
    delete_param(name);
    pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------ customfunctions */

typedef int (*answer_cb)(const char* answer, const char* callId, int error);

enum { CALL_PENDING, CALL_ANSWERED, CALL_ABANDONED };

/* A placed customfunction call; calls are kept for good, so that a call id stays valid. */
typedef struct {
    char id[32];
    char* plugin;
    int host_id;
    answer_cb listener;
    int synchronous;
    int state;
    char* answer;
    int error;
} call_t;

static call_t** calls;
static int call_count, call_capacity;

static call_t* find_call(const char* id)
{
    for (int i = 0; id != NULL && i < call_count; i++) {
        if (strcmp(calls[i]->id, id) == 0) {
            return calls[i];
        }
    }
    return NULL;
}

int custom_addHostCustomfunction(const char* function, customfunction_cb callback)
{
    pthread_mutex_lock(&lock);
    handlers = grow(handlers, &handler_capacity, handler_count, sizeof(handler_t));
    handlers[handler_count].function = copy(function);
    handlers[handler_count].callback = callback;
    handler_count++;
    pthread_mutex_unlock(&lock);
    say("host customfunction handler for %s", text(function));
    return DP_NO_ERROR;
}

/* Gives the answer to whoever placed the call: a synchronous caller, the listener, or nobody. */
static void answer_call(call_t* c, const char* answer, int error)
{
    pthread_mutex_lock(&lock);
    if (c->state != CALL_PENDING) {
        delete_param(answer);
        pthread_mutex_unlock(&lock);
        return;
    }
    c->state = CALL_ANSWERED;
    c->answer = copy(find_param(answer) != NULL ? answer : new_answer());
    c->error = error;
    answer_cb listener = c->synchronous ? NULL : c->listener;
    if (!c->synchronous && listener == NULL) {
        delete_param(answer);
    }
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    if (listener != NULL) {
        listener(c->answer, c->id, error);
    }
}

/* The server's own customfunctions. */
static void call_server(call_t* c, const char* function, const char* param)
{
    pthread_mutex_lock(&lock);
    char* answer = new_answer();
    int error = DP_NO_ERROR;
    if (strcmp(c->plugin, ":server:") == 0 && strcmp(text(function), "registerSerialCustomfunction") == 0) {
        say("serial customfunction registered: %s", text(param_value(param, "customfunction")));
    } else if (strcmp(c->plugin, "dpserverplugin") == 0 && strcmp(text(function), "getobjectdata") == 0) {
        const char* name = param_value(param, "name");
        const char* id = param_value(param, "id");
        object_t** found = name != NULL && id != NULL ? find_object(&objects, 0, name, id) : NULL;
        error = found != NULL ? DP_NO_ERROR : DP_OBJECT_NAME_UNKNOWN;
        if (found != NULL) {
            object_t* o = *found;
            add_pair(answer, "state", o->state, VALUE_STRING, 0);
            add_pair(answer, "name", o->name, VALUE_STRING, 0);
            add_pair(answer, "id", o->id, VALUE_STRING, 0);
            add_pair(answer, "parentname", o->parent_name, VALUE_STRING, 0);
            add_pair(answer, "parentid", o->parent_id, VALUE_STRING, 0);
            char key[512];
            for (int i = 0; i < o->properties.count; i++) {
                snprintf(key, sizeof(key), "p:%s", o->properties.items[i].key);
                add_pair(answer, key, o->properties.items[i].value, VALUE_STRING, 0);
            }
            for (int i = 0; i < o->annotations.count; i++) {
                snprintf(key, sizeof(key), "a:%s", o->annotations.items[i].key);
                add_pair(answer, key, o->annotations.items[i].value, VALUE_STRING, 0);
            }
        }
    } else {
        error = DP_CUSTOMFUNCTION_UNKNOWN;
    }
    delete_param(param);
    char name[48];
    snprintf(name, sizeof(name), "%s", answer);
    pthread_mutex_unlock(&lock);
    answer_call(c, name, error);
}

/* Places a call: the server answers its own, every other plugin's goes to the host's handler. */
static int place_call(const char* plugin, const char* function, const char* param, answer_cb listener, int synchronous, call_t** placed)
{
    call_t* c = calloc(1, sizeof(call_t));
    c->plugin = copy(plugin);
    c->listener = listener;
    c->synchronous = synchronous;
    c->state = CALL_PENDING;
    pthread_mutex_lock(&lock);
    calls = grow(calls, &call_capacity, call_count, sizeof(call_t*));
    calls[call_count++] = c;
    snprintf(c->id, sizeof(c->id), "call-%d", call_count);
    c->host_id = host_id;
    customfunction_cb handler = NULL;
    for (int i = 0; i < handler_count; i++) {
        if (strcmp(handlers[i].function, text(function)) == 0 || (handler == NULL && strcmp(handlers[i].function, "all") == 0)) {
            handler = handlers[i].callback;
        }
    }
    pthread_mutex_unlock(&lock);
    *placed = c;
    say("customfunction %s.%s, %s", c->plugin, text(function), c->id);
    if (strcmp(c->plugin, ":server:") == 0 || strcmp(c->plugin, "dpserverplugin") == 0) {
        call_server(c, function, param);
        return DP_NO_ERROR;
    }
    if (handler == NULL) {
        pthread_mutex_lock(&lock);
        delete_param(param);
        c->state = CALL_ABANDONED;
        pthread_mutex_unlock(&lock);
        return DP_CUSTOMFUNCTION_RECEIVER_UNKNOWN;
    }
    handler(text(function), text(param), c->id);
    return DP_NO_ERROR;
}

int dpstate_callCustomfunction(const char* plugin, const char* function, const char* param, answer_cb listener, const char** callId)
{
    call_t* c;
    int r = place_call(plugin, function, param, listener, 0, &c);
    if (callId != NULL) {
        *callId = c->id;
    }
    return r;
}

int dpstate_callCustomfunctionWithSessiondata(const char* plugin, const char* function, const char* param, const char* sessiondata,
                                              answer_cb listener, const char** callId)
{
    custom_deleteCustomParam(sessiondata);
    return dpstate_callCustomfunction(plugin, function, param, listener, callId);
}

int dpstate_callCustomfunctionSynchronous(const char* plugin, const char* function, const char* param, const char** result)
{
    call_t* c;
    int r = place_call(plugin, function, param, NULL, 1, &c);
    struct timespec deadline;
    wait_until(&deadline, SYNCHRONOUS_WAIT_SECONDS);
    pthread_mutex_lock(&lock);
    while (r == DP_NO_ERROR && c->state == CALL_PENDING && pthread_cond_timedwait(&changed, &lock, &deadline) != ETIMEDOUT) {
    }
    if (c->state == CALL_PENDING) {
        c->state = CALL_ABANDONED;
        r = DP_USER_FUNCTION_TIMEOUT;
    } else if (r == DP_NO_ERROR) {
        r = c->error;
    }
    if (c->answer == NULL) {
        c->answer = copy(new_answer());
    }
    *result = c->answer;
    pthread_mutex_unlock(&lock);
    return r;
}

int custom_callCustomfunctionCallback(const char* answer, const char* callId)
{
    pthread_mutex_lock(&lock);
    call_t* c = find_call(callId);
    const char* error = param_value(answer, "cgmassist::customfunctionerror");
    int r = c != NULL && c->state == CALL_PENDING ? DP_NO_ERROR : DP_NO_PENDING_CUSTOMFUNCTIONRESULT;
    int code = error != NULL ? atoi(error) : DP_NO_ERROR;
    pthread_mutex_unlock(&lock);
    say("answer %s to %s, error %d: %d", text(answer), text(callId), code, r);
    if (r == DP_NO_ERROR) {
        answer_call(c, answer, code);
    } else {
        custom_deleteCustomParam(answer);
    }
    return r;
}

int custom_resolveHostId(const char* callId)
{
    pthread_mutex_lock(&lock);
    call_t* c = find_call(callId);
    int id = c != NULL ? c->host_id : DP_ERROR;
    pthread_mutex_unlock(&lock);
    return id;
}

const char* custom_resolvePluginName(const char* callId)
{
    pthread_mutex_lock(&lock);
    call_t* c = find_call(callId);
    const char* plugin = c != NULL ? c->plugin : "";
    pthread_mutex_unlock(&lock);
    return plugin;
}

/* ------------------------------------------------------------------ lists and tables */

typedef struct collection {
    char* name;
    int table;
    int columns;
    char** values;
    int count, capacity, cursor;
    struct collection* next;
} collection_t;

static collection_t* collections;

static collection_t** find_collection(const char* name)
{
    collection_t** c = &collections;
    while (*c != NULL && strcmp((*c)->name, text(name)) != 0) {
        c = &(*c)->next;
    }
    return *c != NULL ? c : NULL;
}

static void remove_collection(collection_t** found)
{
    collection_t* c = *found;
    *found = c->next;
    for (int i = 0; i < c->count * c->columns; i++) {
        free(c->values[i]);
    }
    free(c->values);
    free(c->name);
    free(c);
}

static int begin_collection(const char* name, int table, int columns)
{
    if (columns < 1 || columns > MAX_COLUMNS) {
        return DP_INVALID_VALUE;
    }
    pthread_mutex_lock(&lock);
    collection_t** found = find_collection(name);
    if (found != NULL) {
        remove_collection(found);
    }
    collection_t* c = calloc(1, sizeof(collection_t));
    c->name = copy(name);
    c->table = table;
    c->columns = columns;
    c->next = collections;
    collections = c;
    pthread_mutex_unlock(&lock);
    say("%s %s begun", table ? "table" : "list", text(name));
    return DP_NO_ERROR;
}

static int add_row(const char* name, int table, const char** values)
{
    pthread_mutex_lock(&lock);
    collection_t** found = find_collection(name);
    int r = found == NULL ? DP_COLLECTION_UNKNOWN : (*found)->table != table ? DP_COLLECTION_WRONG_TYPE : DP_NO_ERROR;
    if (r == DP_NO_ERROR) {
        collection_t* c = *found;
        c->values = grow(c->values, &c->capacity, (c->count + 1) * c->columns - 1, sizeof(char*));
        for (int i = 0; i < c->columns; i++) {
            c->values[c->count * c->columns + i] = copy(values[i]);
        }
        c->count++;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

int dpbuild_tableBegin(const char* name, int columns)
{
    return begin_collection(name, 1, columns);
}

int dpbuild_listBegin(const char* name)
{
    return begin_collection(name, 0, 1);
}

int dpbuild_tableAddRow(const char* name, const char* c1, const char* c2, const char* c3, const char* c4, const char* c5,
                        const char* c6, const char* c7, const char* c8, const char* c9, const char* c10,
                        const char* c11, const char* c12, const char* c13, const char* c14, const char* c15,
                        const char* c16, const char* c17, const char* c18, const char* c19, const char* c20,
                        const char* c21, const char* c22, const char* c23, const char* c24, const char* c25)
{
    const char* values[MAX_COLUMNS] = {c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13,
                                       c14, c15, c16, c17, c18, c19, c20, c21, c22, c23, c24, c25};
    return add_row(name, 1, values);
}

int dpbuild_listAddItem(const char* name, const char* item)
{
    return add_row(name, 0, &item);
}

static void put_escaped(text_t* t, const char* s)
{
    for (; *s != '\0'; s++) {
        if (strchr("%,;|", *s) != NULL) {
            char escaped[4];
            snprintf(escaped, sizeof(escaped), "%%%02X", (unsigned char)*s);
            text_put(t, escaped);
        } else {
            text_add(t, s, 1);
        }
    }
}

/* LIST|name|1|count|items or TABLE|name|columns|count|rows: rows split by ';', columns by ','. */
static char* collection_text(const collection_t* c)
{
    text_t t = {0};
    char numbers[32];
    text_put(&t, c->table ? "TABLE|" : "LIST|");
    put_escaped(&t, c->name);
    snprintf(numbers, sizeof(numbers), "|%d|%d|", c->columns, c->count);
    text_put(&t, numbers);
    for (int row = 0; row < c->count; row++) {
        for (int column = 0; column < c->columns; column++) {
            text_put(&t, column > 0 ? "," : row > 0 ? ";" : "");
            put_escaped(&t, c->values[row * c->columns + column]);
        }
    }
    return t.s;
}

/* The text of the collection; get removes it, set keeps it. */
static const char* collection_as_text(const char* name, int keep)
{
    pthread_mutex_lock(&lock);
    collection_t** found = find_collection(name);
    char* s = found != NULL ? collection_text(*found) : copy("");
    if (found != NULL && !keep) {
        remove_collection(found);
    }
    pthread_mutex_unlock(&lock);
    return hand_out(s);
}

const char* dpbuild_get(const char* name)
{
    return collection_as_text(name, 0);
}

const char* dpbuild_set(const char* name)
{
    return collection_as_text(name, 1);
}

const char** dpbuild_next2(const char* name, int* dimension)
{
    pthread_mutex_lock(&lock);
    collection_t** found = find_collection(name);
    const char** row = NULL;
    *dimension = 0;
    if (found != NULL && (*found)->cursor < (*found)->count) {
        collection_t* c = *found;
        row = hand_out(malloc((size_t)c->columns * sizeof(char*)));
        for (int i = 0; i < c->columns; i++) {
            row[i] = c->values[c->cursor * c->columns + i];
        }
        c->cursor++;
        *dimension = c->columns;
    }
    pthread_mutex_unlock(&lock);
    return row;
}

int dpbuild_clear(const char* name)
{
    pthread_mutex_lock(&lock);
    collection_t** found = find_collection(name);
    if (found != NULL) {
        remove_collection(found);
    }
    pthread_mutex_unlock(&lock);
    return found != NULL ? DP_NO_ERROR : DP_COLLECTION_UNKNOWN;
}
