/*
 * Stand-in for the maker's native library libValnezoSDKCodec, which the SDK loads with
 * System.loadLibrary("ValnezoSDKCodec"). The SDK's Codec is Java, so the library only has to
 * load: it exports nothing but JNI_OnLoad, declared without jni.h.
 * Build: gcc -shared -fPIC -o libValnezoSDKCodec.so valnezo_codec_stub.c
 */

/* JNI_VERSION_1_6 */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006;
}
