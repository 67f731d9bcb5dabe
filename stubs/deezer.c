/*
 * Stand-in for the Deezer SDK's native library "deezer", which is not served. PhonoApplication
 * loads it in its static block; the build compiles this file to libdeezer.so so that the load
 * succeeds. The app calls no native method, so the library holds none.
 */
int deezer_stub_loaded(void)
{
	return 1;
}
