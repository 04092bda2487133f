package j2me.sample;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

final class NetworkApis
{
	/**
	 * A GET whose answer is read through the returned response's entity; null on any failure.
	 */
	static HttpResponse httpGet(String url)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			int code = c.getResponseCode();
			BasicHttpResponse hr = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, c.getResponseMessage());
			InputStreamEntity entity = new InputStreamEntity(code < 400 ? c.getInputStream() : c.getErrorStream(), c.getContentLength());
			// The answer's charset, so EntityUtils.toString decodes it as the server sent it.
			entity.setContentType(c.getContentType());
			hr.setEntity(entity);
			return hr;
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
