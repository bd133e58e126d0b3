/*
 * Runs one HTTP request on an AsyncTask worker thread and hands the result to HttpClientService.
 * doInBackground calls runTransfer, which on each attempt opens either a multipart upload or a
 * plain or form request, then streams the response body into memory as decoded text or into a
 * temporary file that is renamed to the requested path. Both open methods read the request field
 * and write status, headers and errors into the response field, which runTransfer sets before
 * calling them. Upload and download loops publish {kind, bytes, total} progress, which
 * reportProgress turns into a smoothed rate on the main thread. Failed attempts are retried after
 * a delay, and a final failure may fall back to a cached body.
 */
package com.torlator.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import com.torlator.http.ssl.SslSocketFactories;
import com.torlator.tools.NetworkTools;
import com.torlator.tools.NetworkTools.BRMultipartPostDataParameter;
import com.torlator.util.Logger;
import com.linereader.ResponseBody;

/**
 * Runs a single HTTP transfer in the background.
 */
public class HttpTransferTask extends AsyncTask<BRHttpRequest, Long, BRHttpResponse> {

    /**
     * Moving average of the transfer rate in bytes per second, updated only by reportProgress and
     * carried over between samples.
     */
    private long smoothedSpeed = 0;
    /** The last sample time timestamp (for moving average) */
    private long lastSampleTime = 0;
    /** The bytes from the last sample. */
    private long lastBytes = 0;

	/** The response. */
	private BRHttpResponse response;

    /** The request. */
    private BRHttpRequest request;

    /**
     * Receives the progress and completion callbacks and supplies the application context used for
     * SSL resources and cache lookups.
     */
    final HttpClientService service;

    /**
     * Instantiates a new transfer async task.
     * @param context the context
     */
    public HttpTransferTask(HttpClientService context) {
    	this.service = context;
    }

    /**
     * Write all.
     *
     * @param output the output
     * @param bytes the bytes to write
     * @return the long
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private long writeAll(BufferedOutputStream output, byte[] bytes)
            throws IOException {
        // Returns the array length so callers can add it to the running byte total that becomes
        // the Content-Length in buffered multipart uploads.
        return writeChunk(output, bytes, 0, bytes.length);
    }

    /**
     * Write chunk.
     *
     * @param output the output
     * @param bytes the bytes
     * @param offset the offset
     * @param count the count
     * @return the long
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private long writeChunk(BufferedOutputStream output, byte[] bytes,
            int offset, int count) throws IOException {
        output.write(bytes, offset, count);
        // The count passed in is returned, not a value from the stream, so totals grow by exactly
        // the bytes handed to write.
        return count;
    }

    /**
     * Open form request.
     *
     * @param url the url
     * @return the buffered input stream
     */
    private BufferedInputStream openFormRequest(final String url) {
        // Builds a body only for POST and PUT, sends it, then reads the status. It returns the
        // response stream on an OK status and null on any failure, so runTransfer skips the read
        // step and decides on a retry from the error left in the response.
        BufferedInputStream returnStream = null;
        HttpURLConnection connect = null;
        HttpEntity entity = null;
        String charset = null;
        String contentType = null;
        // Other methods (GET, DELETE) leave entity null. No body is written, and the request goes
        // out when the response code is read.
        switch (request.getMethod()) {
        case POST:
        case PUT:
        	try {
	            // Form parameters take precedence over a string entity. When neither is set, null
	            // is returned before any connection is opened, and no error is set on the response
	            // here.
	            if ((null != request.getPostParameters()) && (request.getPostParameters().size() > 0)) {
	        		List<NameValuePair> params = new ArrayList<NameValuePair>();
	                for (String key : request.getPostParameters().keySet()) {
	                    params.add(new BasicNameValuePair(key, request.getPostParameters().get(key)));
	                }
	                // The entity's own content type is used, so the header carries the
	                // form-urlencoded type together with the UTF-8 charset.
	                entity = new UrlEncodedFormEntity(params, "UTF-8");
	                charset = "UTF-8";
	                contentType = entity.getContentType().getValue();
	            } else if (null != request.getStringEntity()) {
	            	// The charset must name a supported encoding or UnsupportedEncodingException
	            	// ends the request.
	            	entity = new StringEntity(request.getStringEntity(), request.getStringEntityCharset());
	            	charset = request.getStringEntityCharset();
	            	contentType = request.getStringEntityContentType();
	            } else {
	                Logger.error(HttpClientService.TAG, "An empty set of post or multipart"
	                        + "post parameters were supplied.");
	                return null;
	            }
        	} catch(UnsupportedEncodingException e) {
        		Logger.error(HttpClientService.TAG, "Unsupported Encoding ", e);
        		return null;
        	}
        	break;
        default:
        	break;
        }

        try {
            connect = openConnection(request, url);
            if (null != entity) {
	            // These headers must be set before connect(), because HttpURLConnection rejects
	            // property changes once connected. The IllegalStateException that would cause is
	            // caught below.
	            connect.setRequestProperty("Content-Length", Long.toString(entity.getContentLength()));
	            // The header named Content-Encoding is given the charset name, not a compression
	            // name.
	            connect.setRequestProperty("Content-Encoding", charset);
	            connect.setRequestProperty("Content-Type", contentType);
	            connect.connect();
	            BufferedOutputStream outputStream = new BufferedOutputStream(connect.getOutputStream());
                BufferedInputStream input = new BufferedInputStream(entity.getContent());
                int len = 0;
                byte data[] = new byte[8192];
                // Copies the entity in 8 KB blocks. A cancel stops the copy early, but the
                // response code is still read afterwards.
                while ((len = input.read(data)) >= 0) {
                    if (isCancelled()) {
                        break;
                    }
                    if (len > 0) {
                        writeChunk(outputStream, data, 0, len);
                    }

                }
                input.close();
                outputStream.close();
			}
            // getResponseCode sends the request if it is not yet connected, which is how bodiless
            // methods reach the server.
            response.setHttpStatus(connect.getResponseCode());
    		response.addHeaders(connect.getHeaderFields());
    		// A status that is not OK marks SERVER_ERROR and leaves returnStream null, so no body
    		// is read.
    		if(!response.isHttpStatusOk())
    		{
    		    //server error
                response.setError(RequestResult.SERVER_ERROR);
    		}
    		else
    		{
    		    // Ownership of this stream passes to runTransfer, which closes it in its finally
    		    // block.
    		    returnStream = new BufferedInputStream(connect.getInputStream());
    		}
        } catch (ClientProtocolException ex) {
            // Protocol, state and URL errors are only logged. The null return together with
            // whatever error the response already holds drives the retry.
            Logger.error(HttpClientService.TAG, ex.getMessage(), ex);
        } catch (IllegalStateException ex) {
            Logger.error(HttpClientService.TAG, ex.getMessage(), ex);
        } catch (MalformedURLException ex) {
            Logger.error(HttpClientService.TAG, ex.getMessage(), ex);
		} catch (SocketTimeoutException ex) {
			Logger.error(HttpClientService.TAG, ex.getMessage(), ex);
			// Only a timeout records its own error code. Other I/O failures are logged without
			// changing the response error.
			response.setError(RequestResult.TIMEOUT);
		} catch (IOException ex) {
		    if(connect != null)
		    {
		    	closeConnection(connect);
		    }
            Logger.error(HttpClientService.TAG, ex.getMessage(), ex);
        }
        return returnStream;
    }

    /**
     * Picks a UTF-16 byte order for bodies whose content type mentions UTF-16. A BOM of FE FF
     * gives BE and FF FE gives LE. Bytes 00 7B (a big-endian '{') give BE. Anything else,
     * including 7B 00 or fewer than two bytes, keeps the LE default.
     */
    private String detectCharset(byte[] data) {
    	String charset = "UTF-16LE";
    	if(null != data && data.length >= 2)
    	{
    		if((data[0] == (byte)0xFE) && (data[1] == (byte)0xFF))
    		{// Big endian UTF-16
    			charset = "UTF-16BE";
    		}
    		else if((data[0] == (byte)0xFF) && (data[1] == (byte)0xFE))
    		{// Little endian UTF-16
    			charset = "UTF-16LE";
    		}
    		else if((data[0] == (byte)0x00) && (data[1] == (byte)'{'))
    		{// No byte order mark, but the content starts with a big endian '{'
    			charset = "UTF-16BE";
    		}
    	}
    	return charset;
    }

    /**
     * Open connection.
     *
     * @param req the req
     * @param url the url
     * @return the http url connection
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private HttpURLConnection openConnection(BRHttpRequest req, String url)
            throws IOException {
        // Opens but does not connect, so the caller can still add headers and choose a streaming
        // mode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url)
        			.openConnection();
        // A custom socket factory is only installed for HTTPS when a keystore resource is set;
        // otherwise the platform default is used.
        if(connection instanceof HttpsURLConnection
    			&& req.getKeystoreResId() != 0) {
    		((HttpsURLConnection) connection).setSSLSocketFactory(SslSocketFactories
    				.createSocketFactory(service.getApplicationContext(), req.getCertResId(), req.getKeystoreResId(), req.getKeystorePasswordResId()));
        }
        // Only PUT and POST enable output, which getOutputStream needs. Any other method value,
        // such as AUTO, falls back to GET, although runTransfer already rewrites AUTO.
        String method = "GET";
        switch (req.getMethod()) {
        case DELETE:
            method = "DELETE";
            break;
        case PUT:
            method = "PUT";
            connection.setDoOutput(true);
            break;
        case POST:
            method = "POST";
            connection.setDoOutput(true);
            break;
        case GET:
        default:
            method = "GET";
            break;
        }
        // The same timeout in milliseconds covers both connecting and each read. Expiry raises
        // SocketTimeoutException, which the callers map to TIMEOUT.
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        connection.setConnectTimeout(req.getTimeout());
        connection.setReadTimeout(req.getTimeout());
        // User-Agent is set before the custom headers, so a custom header with that name replaces
        // it, because setRequestProperty overwrites.
        connection.setRequestProperty("User-Agent", req.getUserAgent());
        if (null != req.getHeaders()) {
            for (String key : req.getHeaders().keySet()) {
                connection.setRequestProperty(key, req.getHeaders().get(key));
            }
        }
        return connection;
    }

    /**
     * Wait before retry.
     * @throws InterruptedException
     */
    private synchronized void waitBeforeRetry(int millis) throws InterruptedException {
        // Object.wait needs the monitor, hence synchronized. A delay of 0 means wait with no
        // timeout until notified or interrupted, and a negative delay throws
        // IllegalArgumentException.
        wait(millis);
    }

    private void closeConnection(HttpURLConnection connection)
    {
        // Intentionally left empty.
    }

    /**
     * Open multipart upload.
     *
     * @param url the url
     * @return the buffered input stream
     */
    private BufferedInputStream openMultipartUpload(final String url) {
        // Writes text fields and then byte or file parts as multipart/form-data with the service's
        // fixed boundary, adding every written byte to requestBytesTransferred. The status,
        // headers and stream are then handled as in openFormRequest.
        HttpURLConnection conn = null;
        BufferedInputStream returnStream = null;

        long requestBytesTransferred = 0;
        try {
            conn = openConnection(request, url);
            // When isBufferUpload is false the body is streamed in 16 KB chunks. When it is
            // true the whole body is buffered in memory so an exact Content-Length can be sent.
            if(!request.isBufferUpload()) {
                // Chunked mode sends the body as it is written, without a Content-Length. It must
                // be set before connect().
                conn.setChunkedStreamingMode(1024 * 16);
            }
            else {
                Logger.debug(HttpClientService.TAG, "Performing non-chunked upload. For large files," +
                		" this will cause an out of memory error. Progress updates will not be sent.");
            }
            // Make sure we set the content type correctly - it needs the boundary info
            conn.setRequestProperty("Content-Type",
                    String.format("multipart/form-data; boundary=%s", HttpClientService.MULTIPART_BOUNDARY));

            BufferedOutputStream output = null;
            ByteArrayOutputStream buffer = null;
            // In streaming mode the connection opens now. In buffered mode all writes go to memory
            // and connecting waits until the total length is known.
            if(!request.isBufferUpload()) {
                conn.connect();
                output = new BufferedOutputStream(conn.getOutputStream());
            }
            else {
                buffer = new ByteArrayOutputStream();
                output = new BufferedOutputStream(buffer);
            }
            // Each text field is written as a boundary line, a Content-Disposition header, a blank
            // line, the value and CRLF. Key "a" with value "1" becomes
            // "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n". Strings are
            // encoded with the platform default charset.
            if(request.getPostParameters() != null) {
                for(String key : request.getPostParameters().keySet()) {
                    requestBytesTransferred +=
                            writeAll(output, String.format("--%s\r\n", HttpClientService.MULTIPART_BOUNDARY).getBytes());
                    requestBytesTransferred += writeAll(output,
                            String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key).getBytes());
                    requestBytesTransferred +=
                            writeAll(output, request.getPostParameters().get(key).getBytes());
                    requestBytesTransferred += writeAll(output, "\r\n".getBytes());
                }
            }

            InputStream input = null;
            int len = 0;
            byte data[] = new byte[8 * 1024];
            File file = null;
            if(request.getMultipartPostParameters() != null) {
                long partStart;
                for(BRMultipartPostDataParameter part : request.getMultipartPostParameters()) {
                    // A part with in-memory data uses those bytes. Otherwise fileName is taken as
                    // a file path.
                    if(part.data == null) {
                        file = new File(part.fileName);
                    } else {
                        file = null;
                    }

                    // Missing files are skipped with a warning instead of failing the upload, so
                    // the request can go out with fewer parts.
                    if ((file != null && file.exists()) || part.data != null) {
                        partStart = System.currentTimeMillis();
                        long partBytesTransferred = 0;
                        long lastPublishTime = System.currentTimeMillis();
                        // The total is per part, so upload progress restarts from zero for each
                        // part.
                        long bytesToSend = 0;

                        if(part.data != null) {
                            bytesToSend = part.data.length;
                        }
                        else if(file != null) {
                            bytesToSend = file.length();
                        }
                        else {
                            Logger.error(HttpClientService.TAG,
                                    "Parameter missing both file and data components, nothing to send.");
                            break;
                        }

                        requestBytesTransferred +=
                                writeAll(output, String.format("--%s\r\n", HttpClientService.MULTIPART_BOUNDARY).getBytes());
                        // The filename attribute appears only when fileName is non-empty, even for
                        // in-memory data, and carries just the last path segment.
                        if(!TextUtils.isEmpty(part.fileName)) {
                        requestBytesTransferred += writeAll(output,
                                String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n",
                                        part.fieldName, new File(part.fileName).getName()).getBytes());
                        }
                        else {
                            requestBytesTransferred += writeAll(output,
                                    String.format("Content-Disposition: form-data; name=\"%s\"\r\n",
                                            part.fieldName).getBytes());
                        }
                        // The blank line after Content-Type ends the part headers. The raw content
                        // follows.
                        requestBytesTransferred += writeAll(output,
                                String.format("Content-Type: %s\r\n\r\n", part.contentType).getBytes());

                        if(part.data != null) {
                            input = new ByteArrayInputStream(part.data);
                        }
                        else {
                            input = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
                        }
                        // A cancel stops mid-part. The part is still closed with CRLF, but the
                        // closing boundary below is skipped.
                        while ((len = input.read(data)) >= 0) {
                            if (isCancelled()) {
                                break;
                            }
                            if (len > 0) {
                                requestBytesTransferred += writeChunk(output, data, 0, len);
                                partBytesTransferred += len;
                            }

                            long now = System.currentTimeMillis();
                            // Progress is published at most about once per second. Kind 1 marks an
                            // upload.
                            if ((now - lastPublishTime) > 1000) {
                                publishProgress(1l, partBytesTransferred, bytesToSend);
                                lastPublishTime = now;
                            }
                        }
                        input.close();
                        requestBytesTransferred += writeAll(output, "\r\n".getBytes());
                        // A part that finishes within the same millisecond gives zero seconds, and
                        // float division then logs an Infinity rate without throwing.
                        float seconds = (System.currentTimeMillis() - partStart) / 1000f;
                        float kilobytes = partBytesTransferred / 1024f;
                        Logger.verbose(HttpClientService.TAG, "Uploaded " + partBytesTransferred + "B @ "
                                + kilobytes / seconds + "KB/s");
                    }
                    else {
                        Logger.warn(HttpClientService.TAG, "File did not exist: " + part.fileName
                                + " or data was null: " + (part.data == null));
                    }
                }
            }
            else {
                Logger.warn(HttpClientService.TAG, "No files were specified for upload.");
            }
            if (!isCancelled()) {
                // The final delimiter is the boundary followed by "--".
                requestBytesTransferred +=
                        writeAll(output, String.format("--%s--\r\n", HttpClientService.MULTIPART_BOUNDARY).getBytes());
            }

            // The running total equals the buffer size because every write was counted.
            // Content-Length must be set before connect(). output is flushed first so
            // BufferedOutputStream pushes its last bytes into buffer before toByteArray copies it.
            if(request.isBufferUpload() && buffer != null) {
                conn.setRequestProperty("Content-Length", Long.toString(requestBytesTransferred));
                conn.connect();
                output.flush();
                BufferedOutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
                outputStream.write(buffer.toByteArray());
                output.close();
                outputStream.close();
            } else {
                output.close();
            }

            // Status, headers and stream are handled the same way as in openFormRequest.
            response.setHttpStatus(conn.getResponseCode());
            response.addHeaders(conn.getHeaderFields());
            if(!response.isHttpStatusOk()) {
                //server error
                response.setError(RequestResult.SERVER_ERROR);
            } else {
                returnStream = new BufferedInputStream(conn.getInputStream());
            }
            // runTransfer reads the response content type later to detect UTF-16.
            response.setContentType(conn.getContentType());
        } catch (ClientProtocolException ex) {
            Logger.error(HttpClientService.TAG, "ClientProtocolException during upload", ex);
        } catch (MalformedURLException ex) {
            Logger.error(HttpClientService.TAG, "MalformedURLException during upload", ex);
        } catch (IllegalStateException ex) {
            Logger.error(HttpClientService.TAG, "IllegalStateException during upload", ex);
		} catch (SocketTimeoutException e) {
			// Only a timeout records its own error code. Other failures return null, with the
			// existing response error left in place.
			response.setError(RequestResult.TIMEOUT);
			Logger.error(HttpClientService.TAG, "Upload timeout", e);
        } catch (IOException ex) {
            if(conn != null) {
            	closeConnection(conn);
            }
            Logger.error(HttpClientService.TAG, "IOException on upload", ex);
        }

        return returnStream;
    }

    /**
     * Runs the transfer. Transfers the data up to the attempts limit.
     * @param requests the request
     * @return the http response
     */
    protected BRHttpResponse runTransfer(BRHttpRequest... requests) {
        // Only the first request is used. The request and response fields must be set here before
        // either open method runs, since both read and write them.
        request = requests[0];
        response = new BRHttpResponse(request.getKey());
        if (!TextUtils.isEmpty(request.getUrl())) {
            // Query parameters are combined into the URL once and reused by every attempt.
            String url = NetworkTools.buildURL(request.getUrl(), request.getQueryParameters());

            Logger.verbose(HttpClientService.TAG, "Starting URL: " + url);

			// AUTO is rewritten on the request object itself, so the change persists after this
			// task.
			if (request.getMethod() == BRHttpMethod.AUTO)
			{
				request.setMethod(BRHttpMethod.GET);
			}

            // If getAttempts() is zero or less the loop body never runs, and control goes straight
            // to the cache fallback.
            for (int i = 0; i < request.getAttempts(); i++) {
                BufferedInputStream inputStream = null;
                // A non-empty multipart list selects the upload path. An empty or null list goes
                // through openFormRequest.
                if((request.getMultipartPostParameters() != null) && (request.getMultipartPostParameters().size() > 0)) {
                    inputStream = openMultipartUpload(url);
                } else {
                    inputStream = openFormRequest(url);
                }
                boolean downloadToFile = false;
                String downloadFilePath = null;
                // A null stream means the open step failed or the status was not OK. No body is
                // read, and the error already in the response decides the retry below.
                if (!isCancelled() && null != inputStream) {
                    BufferedOutputStream dataStream = null;
                    try {
                        long contentLength = response.getContentLength();
                        ByteArrayOutputStream dataBuffer = null;
                        // The body goes to "<path>.tmp" first, with any stale temp file removed,
                        // so a partial download never sits at the final path.
                        if(!TextUtils.isEmpty(request.getDownloadFilePath()))
                        {
                        	downloadToFile = true;
                            // Create a temporary file
                            downloadFilePath = request
                            						.getDownloadFilePath()
                            						+ ".tmp";
                            File downloadFile = new File(downloadFilePath);
                            if(downloadFile.exists()) {
                            	downloadFile.delete();
                            }
                            dataStream =
                            		new BufferedOutputStream(
                            			new FileOutputStream(downloadFile));
                        }
                        else
                        {
                        	// Bodies held in memory are limited to the int range. A larger length
                        	// breaks out of the whole retry loop after the finally block closes
                        	// the streams, leading to the cache fallback.
                        	if(contentLength > Integer.MAX_VALUE) {
                                Logger.error(HttpClientService.TAG, "You "
                                        + "can't download this many bytes into memory: "
                                        + contentLength);
                                break;
                            }
                        	else if(contentLength > 0)
                        	{
                        		// Presizes the buffer. Since the length is at most
                        		// Integer.MAX_VALUE here, the modulo leaves it unchanged (5000
                        		// stays 5000) except at exactly Integer.MAX_VALUE, which becomes
                        		// 0.
                        		dataBuffer = new ByteArrayOutputStream((int)(contentLength % (long)Integer.MAX_VALUE));
                        	}
                        	else
                        	{
	                            dataBuffer = new ByteArrayOutputStream();
                        	}
                        	dataStream = new BufferedOutputStream(dataBuffer);
                        }
                        int len = 0;
                        byte data[] = new byte[8 * 1024];

                        long start = System.currentTimeMillis();
                        long requestBytesTransferred = 0;
                        long lastPublishTime = start;
                        // Progress kind 0 marks a download. The total is the reported content
                        // length, which may be zero or negative when it is unknown.
                        while ((len = inputStream.read(data)) >= 0) {
                            if (isCancelled()) {
                                break;
                            }
                            if (len > 0) {
                            	dataStream.write(data, 0, len);
                            	requestBytesTransferred += len;
                            }

                            long now = System.currentTimeMillis();
                            if ((now - lastPublishTime) > 1000) {
                                publishProgress(0l, requestBytesTransferred, contentLength);
                                lastPublishTime = now;
                            }
                        }
                        // Text is decoded as UTF-8 unless the content type contains "utf-16" in
                        // any case. For example, "application/json; charset=UTF-16" routes through
                        // detectCharset.
                        if(!downloadToFile && null != dataBuffer)
                        {
                        	dataStream.flush();
                        	String decodeCharset = "UTF-8";
                        	byte[] bytes = dataBuffer.toByteArray();
                        	if(response.getContentType() != null
                        			&& response.getContentType().toLowerCase(Locale.US).contains("UTF-16".toLowerCase(Locale.US)))
                        	{
                        		decodeCharset = detectCharset(bytes);
                        	}
                        	response.setResponseData(new String(bytes, decodeCharset));
                        }
                        // SUCCESS is set even when the loop stopped on a cancel. The isCancelled
                        // checks below keep a cancelled result from being stored or returned as a
                        // success.
                        response.setError(RequestResult.SUCCESS);
                    } catch (ClientProtocolException ex) {
                        ex.printStackTrace();
                    } catch (FileNotFoundException ex) {
                        Logger.error(HttpClientService.TAG, "Error downloading file", ex);
                    } catch (SocketTimeoutException e) {
                        Logger.debug(HttpClientService.TAG, "Download timed out");
                        response.setError(RequestResult.TIMEOUT);
                    } catch (IOException ex)
                    {
                        Logger.error(HttpClientService.TAG,
                                "IOException when downloading data", ex);
                    } finally {
                        try {
                        	// Both streams are closed whatever happened above. A failure while
                        	// closing is only logged.
                        	if(null != dataStream)
                        	{
                        		dataStream.close();
                        	}
                        	if(null != inputStream)
                        	{
                        		inputStream.close();
                        	}
                        } catch (IOException e) {
                            Logger.error(HttpClientService.TAG, "This just isn't our day.", e);
                        }
                    }
                }
                // When cancelled, neither the store nor the retry happens, and the check below
                // ends the loop.
                if(!isCancelled())
                {
                    if(response.getError() == RequestResult.SUCCESS) {

                        // For file downloads SUCCESS is only restored when the rename leaves a
                        // file at the final path. An existing target is deleted first, because
                        // File.renameTo may refuse to overwrite.
                        if(downloadToFile && !TextUtils.isEmpty(downloadFilePath))
                        {
                            // We didn't really DO anything, make sure
                            // our state isn't successful
                            response.setError(RequestResult.INTERNAL_ERROR);

                            // We have a temporary file to transfer to
                            // the final destination
                            File downloadFile = new File(downloadFilePath);
                        	File finalFile = new File(request.getDownloadFilePath());
                        	if(finalFile.exists())
                        	{
                            	Logger.verbose(HttpClientService.TAG,"Overwriting existing file.");
                                finalFile.delete();
                            }

                            if(downloadFile.exists())
                        	{
                                // Try to rename the temp file to the final file path
                                downloadFile.renameTo(finalFile);

                                if(finalFile.exists())
                                {
                                    // Success!
                                    response.setError(RequestResult.SUCCESS);
                                }
                                else
                                {
                                    Logger.error(HttpClientService.TAG,"Failed to move temporary file to final destination.");
                                }
                            }
                        	else
                        	{
                            	Logger.error(HttpClientService.TAG,"The temporary file was missing after download.");
                            }
                    	}

                        // Responses are stored unless isDoNotCache is set.
                        if(!request.isDoNotCache()) {
                            // This attempt returns here whatever the rename outcome, so no further
                            // retry follows a SUCCESS from the read step.
                            HttpClientService.storeResponse(response);
                        }
                        return response;
                    } else if(i < (request.getAttempts() - 1)) {
                    	try {
                    	    Logger.debug(HttpClientService.TAG,"Retrying in " + request.getRetryDelayMs() + "ms");
                    	    waitBeforeRetry(request.getRetryDelayMs());
                        } catch (InterruptedException e) {
                            response.setError(RequestResult.INTERNAL_ERROR);
                            Logger.error(HttpClientService.TAG,"Interrupted while waiting to retry.");
                        }
                    }
                }

                if(isCancelled())
                {
                	Logger.verbose(HttpClientService.TAG,"Transfer cancelled, breaking out of retry loop.");
                	break;
                }
            }

            // The cache is consulted only after a non-cancelled failure, and only when
            // forceDownload is off. A cached body replaces the whole response object and is marked
            // FAILED_WITH_STALE_CACHE.
            if(!isCancelled() && response.getError() != RequestResult.SUCCESS && !request.isForceDownload()) {
                ResponseBody responseBody = HttpClientService.getCachedBody(service
                		.getApplicationContext(), request.getKey());
                if (null != responseBody) {
                    // We were unable to download the content, but got it from
                    // the cache
                    response = HttpClientService.responseFromCache(responseBody);
                    response.setError(RequestResult.FAILED_WITH_STALE_CACHE);
                }
            }
            // Task was cancelled.
            if(isCancelled())
            {
            	Logger.warn(HttpClientService.TAG,"Transfer was cancelled");
            }
        }
        else
        {
	        Logger.error(HttpClientService.TAG, "Url is empty");
        }
        // With an empty URL this is the freshly built response, untouched by any transfer.
        return response;
    }

    /**
     * Deliver the result.
     * @param result the result
     */
    protected void deliverResult(BRHttpResponse result) {
        // Runs on the main thread via onPostExecute. AsyncTask calls onCancelled instead of
        // onPostExecute for a cancelled task, so this path is not reached then.
        service.onTransferComplete(result, this);
    }

    /**
     * Report progress.
     * @param values The progress report values
     */
    protected void reportProgress(Long... values) {
    	// Runs on the main thread, which is the only place the three sampling fields are touched.
    	BRHttpProgress timing = new BRHttpProgress();
    	// Progress values are {kind (1 = upload), bytes so far, total}.
    	timing.upload = values[0] == 1;
    	timing.bytesComplete = values[1];
    	timing.bytesTotal = values[2];

    	long sampleTime = System.currentTimeMillis();

    	// The rate is bytes since the last sample divided by elapsed seconds. For example, 120000
    	// new bytes over 1.2 s gives 100000. On the first call lastSampleTime is 0, so the elapsed
    	// time is huge and the sample is near 0. lastBytes is shared across parts and downloads,
    	// so a new part starting at 0 gives a negative sample.
    	long sampleKbps = (long)(((float)(timing.bytesComplete - lastBytes))/((sampleTime - lastSampleTime) / 1000f));

    	lastBytes = timing.bytesComplete;
    	lastSampleTime = sampleTime;

    	// Each new sample gets one tenth of the weight. For example, a smoothed 100000 and a
    	// sample of 200000 give (900000 + 200000) / 10 = 110000. While the average is 0 or
    	// negative, the raw sample is taken as is.
    	smoothedSpeed = smoothedSpeed > 0 ? (smoothedSpeed * 9 + sampleKbps) / 10 : sampleKbps;
    	timing.rateBps = smoothedSpeed;

    	// Progress is reported under the request key so the service can match it to its caller.
    	service.onTransferProgress(request.getKey(), timing);
    }

    @Override
    protected BRHttpResponse doInBackground(BRHttpRequest... params) {
    	// Runs on the AsyncTask worker thread, so network and file I/O stay off the main thread.
    	return runTransfer(params);
    }

    @Override
    protected void onPostExecute(BRHttpResponse result) {
    	deliverResult(result);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
    	// AsyncTask delivers publishProgress values here on the main thread.
    	reportProgress(values);
    }
}
