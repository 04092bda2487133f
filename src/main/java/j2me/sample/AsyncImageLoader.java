package j2me.sample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;

final class AsyncImageLoader
{
	/**
	 * Saves the image at url to localFile; called on the fetch thread. A failed download leaves no
	 * file behind.
	 */
	static void downloadThumb(String localFile, String url)
	{
		HttpResponse hr = NetworkApis.httpGet(url);
		if(hr == null || hr.getStatusLine().getStatusCode() != 200) return;
		File f = new File(localFile);
		try
		{
			InputStream is = hr.getEntity().getContent();
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buff = new byte[4096];
			int read;
			while((read = is.read(buff)) != -1)
				fos.write(buff, 0, read);
			fos.close();
			is.close();
		}
		catch(Exception e)
		{
			f.delete();
		}
	}
}
