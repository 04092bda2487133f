package j2me.sample;

/**
 * One ad from the remote config: type 0 has a thumbnail saved under /sdcard/loco/, type 1 is the
 * default; selfpkg marks an entry for this app itself.
 */
class HaloAd
{
	int type;
	String thumbUrl;
	String contentUrl;
	String pkgname;
	boolean selfpkg;
}
