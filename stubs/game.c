/* Stand-in for the game's native library (libgame.so), which can't be had here. It does what
 * the game does with a DYHttpConnection download: onDownloadStart empties the file
 * "download-<handle>" in the temp folder ($TMPDIR, else /tmp), onDownloadReceiving appends the
 * bytes to it, onDownloadFinish prints the handle and the error, and writes the error ("" for
 * none) to "download-<handle>.finished" beside it. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void download_path(char *path, size_t size, jint handle, const char *suffix) {
	const char *dir = getenv("TMPDIR");
	snprintf(path, size, "%s/download-%d%s", dir && *dir ? dir : "/tmp", (int) handle, suffix);
}

JNIEXPORT void JNICALL Java_com_galvilin_monster_jd_request_DYHttpConnection_onDownloadStart(
		JNIEnv *env, jclass cls, jint handle, jlong total, jobject response) {
	char path[4096];
	download_path(path, sizeof path, handle, "");
	FILE *f = fopen(path, "wb");
	if (f) fclose(f);
}

JNIEXPORT void JNICALL Java_com_galvilin_monster_jd_request_DYHttpConnection_onDownloadReceiving(
		JNIEnv *env, jclass cls, jint handle, jbyteArray bytes) {
	char path[4096];
	download_path(path, sizeof path, handle, "");
	FILE *f = fopen(path, "ab");
	if (!f) return;
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	fwrite(data, 1, len, f);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	fclose(f);
}

JNIEXPORT void JNICALL Java_com_galvilin_monster_jd_request_DYHttpConnection_onDownloadFinish(
		JNIEnv *env, jclass cls, jint handle, jstring error) {
	const char *msg = error ? (*env)->GetStringUTFChars(env, error, NULL) : NULL;
	fprintf(stderr, "download %d finished, error: %s\n", (int) handle, msg ? msg : "");
	char path[4096];
	download_path(path, sizeof path, handle, ".finished");
	FILE *f = fopen(path, "w");
	if (f) {
		fputs(msg ? msg : "", f);
		fclose(f);
	}
	if (msg) (*env)->ReleaseStringUTFChars(env, error, msg);
}
