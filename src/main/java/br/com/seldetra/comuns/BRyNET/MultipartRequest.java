package br.com.seldetra.comuns.BRyNET;

import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A class to implement multipart/form-data POST requests.
 */
public final class MultipartRequest {

	/** Content Type do arquivo a ser enviado. */
	private static final String OCTET_STREAM_TYPE = "application/octet-stream";

	/** Cabeçalho de conteúdo. */
	private static final String CONTENT_TYPE_HEADER = "Content-Type: ";
	
	/** Parâmetro para nome de arquivo. */
	private static final String FILENAME_PARAM  = "; filename=\"";
	
	/**
	 * The URLConnection containing the multipart encoding.
	 */
	private URLConnection connection;
	/**
	 * The OutputStream we should write to. This is initially set to NULL.
	 */
	private OutputStream outputStream = null;

	/**
	 * Headers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Random number generator for individual boundaries.
	 */
	private static Random RANDOM = new Random();

	/**
	 * The boundary specific to this HTTP multipart session.
	 */
	private String boundary;

	/**
	 * Instantiates a new POST session with the specified URLConnection. This
	 * can be used in special cases where an easier method (such as in the
	 * constructors of this class), such as when you want to use your own
	 * subclass of URLConnection or need to change HTTP request header
	 * parameters to non-standard options.
	 * 
	 * @param _connection
	 *            instance of UIRLConnection
	 * @throws IOException
	 *             if io exception occurs
	 */
	public MultipartRequest(URLConnection _connection) throws IOException {
		// The boundary joins three base-36 tokens of random longs. A negative long adds a '-' to
		// its token.
		this.boundary = "---------------------------" + randomToken() + randomToken() + randomToken();
		this.connection = _connection;
		// Output must be enabled and Content-Type set before the first write, because
		// getOutputStream connects and request properties cannot change afterwards.
		this.connection.setDoOutput(true);
		this.connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + this.boundary);
	}

	/**
	 * Instantiates a new POST session from the specified URL object.
	 * 
	 * @param url
	 *            a url
	 * @throws IOException
	 *             if io exception occurs
	 */
	private MultipartRequest(URL url) throws IOException {
		this(url.openConnection());
	}

	/**
	 * Instantiates a new MultipartRequest session from a URL.
	 * 
	 * @param urlString
	 *            a url
	 * @throws IOException
	 *             if io exception occurs
	 */
	private MultipartRequest(String urlString) throws IOException {
		this(new URL(urlString));
	}

	/**
	 * One-time immediate send and response of parameters to the given URL.
	 * 
	 * @param url
	 *            the url to send the fields to
	 * @param fields
	 *            a hashmap of string to objects in a Java Map representing the
	 *            fields to be sent
	 * @return Response from the specified URL.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private static InputStream sendFields(URL url, Map<String, Object> fields) throws IOException {
		// Sends the fields in the map's iteration order, then finishes the request.
		MultipartRequest r = new MultipartRequest(url);
		r.addFields(fields);
		return r.getResponse();
	}

	/**
	 * Sends headers and fields in one shot.
	 * 
	 * @param url
	 *            the url to send to
	 * @param headers
	 *            a Java Map containing header names and values
	 * @param fields
	 *            a Java Map containing field names an values
	 * @return the response from the specified URL.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private static InputStream sendHeadersAndFields(URL url, Map<String, String> headers, Map<String, Object> fields) throws IOException {
		MultipartRequest r = new MultipartRequest(url);
		if (headers != null) {
			r.headers.putAll(headers);
		}
		r.addFields(fields);
		return r.getResponse();
	}

	/**
	 * One-time immediate send and response of parameters to the given URL.
	 * 
	 * @param url
	 *            the url to send to
	 * @param fields
	 *            an array of fieldname,fieldvalue alternate strings
	 * @return the response from the specified URL.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private static InputStream sendArray(URL url, Object[] fields) throws IOException {
		MultipartRequest r = new MultipartRequest(url);
		r.addArray(fields);
		return r.getResponse();
	}

	/**
	 * Sends header and fields in one shot.
	 * 
	 * @param url
	 *            the url to send to
	 * @param headers
	 *            an array of headername, headervalue elements
	 * @param fields
	 *            an array of fieldname, fieldvalue elements
	 * @return The response from the specified URL.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private static InputStream sendHeadersAndArray(URL url, String[] headers, Object[] fields) throws IOException {
		MultipartRequest r = new MultipartRequest(url);
		if (headers != null) {
			// Headers come in name, value pairs. An odd last element is ignored.
			for (int i = 0; i < (headers.length - 1); i += 2) {
				r.addHeader(headers[i], headers[i + 1]);
			}
		}
		r.addArray(fields);
		return r.getResponse();
	}

	/**
	 * Send Field.
	 * 
	 * @param url
	 *            the url to send to
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @return a response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private static InputStream sendField(URL url, String name, Object value) throws IOException {
		MultipartRequest r = new MultipartRequest(url);
		return r.submitField(name, value);
	}

	/**
	 * Send Two Fields.
	 * 
	 * @param url
	 *            aurl
	 * @param n1
	 *            field name
	 * @param v1
	 *            field value
	 * @param n2
	 *            field name
	 * @param v2
	 *            field value
	 * @return response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private static InputStream sendTwoFields(URL url, String n1, Object v1, String n2, Object v2) throws IOException {
		MultipartRequest r = new MultipartRequest(url);
		return r.submitTwoFields(n1, v1, n2, v2);
	}

	/**
	 * Send Three Fields.
	 * 
	 * @param url
	 *            a url
	 * @param n1
	 *            field name
	 * @param v1
	 *            field value
	 * @param n2
	 *            field name
	 * @param v2
	 *            field value
	 * @param n3
	 *            field name
	 * @param v3
	 *            field value
	 * @return a response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private static InputStream sendThreeFields(URL url, String n1, Object v1, String n2, Object v2, String n3, Object v3) throws IOException {
		MultipartRequest r = new MultipartRequest(url);
		// Parts are written in argument order, n1 first.
		r.addField(n1, v1);
		return r.submitTwoFields(n2, v2, n3, v3);
	}

	/**
	 * Adds a header to a multipart request.
	 * 
	 * @param name
	 *            a header name
	 * @param value
	 *            a header value
	 * @throws IOException
	 *             if an IOException occurs
	 */
	public final void addHeader(String name, String value) throws IOException {
		// A repeated name replaces the earlier value.
		headers.put(name, value);
	}

	/**
	 * Adds an entire hashmap of headers.
	 * 
	 * @param h
	 *            The hashmap of headers to be added.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private void addHeaders(Map<String, String> h) throws IOException {

		if (h == null)
			return;
		headers.putAll(h);
	}

	private void addHeaderArray(String[] s) throws IOException {
		if (s == null)
			return;
		// Pairs of name and value. An odd last element is ignored.
		for (int i = 0; i < s.length - 1; i += 2) {
			addHeader(s[i], s[i + 1]);
		}
	}

	/**
	 * Writes a string field to the request.
	 * 
	 * @param name
	 *            - the name of the field to be sent to the server
	 * @param value
	 *            - the value represented by name
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private void writeFormField(String name, String value) throws IOException {
		// A text part is the boundary, the disposition line, an empty line, then the value and
		// CRLF.
		writeBoundary();
		writeDisposition(name);
		writeNewline();
		writeNewline();
		writeLine( value );
	}

	/** Adiciona um stream a requisição
	 * @param name Identificador do campo.
	 * @param fileName nome do arquivo.
	 * @param is Stream com dados do arquivo.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	public final void addFileStream(final String name, final String fileName, final InputStream is) throws IOException {
		// Layout: "--" boundary, CRLF, Content-Disposition with name and filename, CRLF,
		// Content-Type line, empty line, data, CRLF.
		writeBoundary();
		writeDisposition(name);
		writeString( FILENAME_PARAM );
		writeString( fileName );
		writeQuote();
		writeNewline();
		writeString( CONTENT_TYPE_HEADER );
		// The type is guessed from the file name, falling back to application/octet-stream.
		String fileContentType = URLConnection.guessContentTypeFromName(fileName);
		if (fileContentType == null) fileContentType = OCTET_STREAM_TYPE;
		String type = fileContentType;
		writeLine( type );
		writeNewline();
		// outputStream is non-null here because the writes above ran ensureOutput. is is read to
		// its end and not closed here.
		copyStream(is, outputStream);
		writeNewline();
	}
	
	
	/** Adiciona um stream a requisição
	 * @param file Arquivo a ser incluído na requisição.
	 * @throws IOException
	 */
	public final void addFile(final TransporteDeArquivo file) throws IOException {
		/* Atribui as variaáveis auxliares. */
		String fileName = file.getNomeArquivo();
		InputStream dis = file.getDadosArquivo();
		String mimiType = file.getMimeType();
		String identifier = file.getIdentificadorArquivo();
		/* Escreve os dados na stream. */
		writeBoundary();
		writeDisposition(identifier);
		writeString( FILENAME_PARAM );
		writeString( fileName );
		writeQuote();
		writeNewline();
		writeString( CONTENT_TYPE_HEADER );
		// The file's own MIME type wins. The name-based guess and then application/octet-stream
		// are the fallbacks, in that order.
		String fileContentType = mimiType;
		if(fileContentType == null)	
			fileContentType = URLConnection.guessContentTypeFromName(fileName);		
		if (fileContentType == null) 
			fileContentType = OCTET_STREAM_TYPE;	
		String type = fileContentType;
		writeLine( type );
		writeNewline();
		// The stream from getDadosArquivo is read to its end and left open.
		copyStream(dis, outputStream);
		outputStream.flush();
		writeNewline();
		
		
	}

	private void addStreamWithType(String fileName, InputStream stream, String fileType, String compReference) throws IOException {
		writeBoundary();
		writeDisposition(compReference);
		writeString( FILENAME_PARAM );
		writeString( fileName );
		writeQuote();
		writeNewline();
		writeString( CONTENT_TYPE_HEADER );
		// Same precedence as addFile: the given type, then a guess from the name, then
		// application/octet-stream.
		String fileContentType = fileType;
		if(fileContentType == null)
			fileContentType = URLConnection.guessContentTypeFromName(fileName);
		if (fileContentType == null) fileContentType = OCTET_STREAM_TYPE;
		String type = fileContentType;
		writeLine( type );
		writeNewline();
		copyStream(stream, outputStream);
		outputStream.flush();
		writeNewline();
	}

	/**
	 * Add a file-type field to the request. This works using the
	 * <code>guessContentTypeFromName()</code> function in the
	 * <code>URLConnectionClass</code>.
	 * 
	 * @param name
	 *            The name of the field boundary
	 * @param file
	 *            The file to send; we read the name from its <code>getPath</code>
	 *            method.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private void addFileField(String name, File file) throws IOException {
		// The part's filename is the whole path from getPath, not only the last name component.
		this.addFileStream(name, file.getPath(), new FileInputStream(file));
	}

	
	/**
	 * Add a string based field to the POST request.
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private void addField(String name, Object value) throws IOException {
		// File values become file parts named by their path. Any other value is sent as its
		// toString, so a null value throws NullPointerException.
		if (value instanceof File) {
			File f = (File) value;
			this.addFileStream(name, f.getPath(), new FileInputStream(f));
			return;
		}
		String stringToSend = value.toString();
		writeBoundary();
		writeDisposition(name);
		writeNewline();
		writeNewline();
		writeLine( stringToSend );
	}

	/**
	 * Add all entries in the hashmap of key&rarr;value pairs.
	 * 
	 * @param fields
	 *            hashmap of fields to add
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private void addFields( Map<String, Object> fields) throws IOException {
		if (fields == null)
			return;
		// Parts follow the map's iteration order, which for a HashMap is unspecified.
		for (Map.Entry<String,Object> key : fields.entrySet()) {
			this.addField( key.getKey(), key.getValue());
		}
	}
	
	/**
	 * Add an array of fieldname, fieldvalue, fieldname, fieldvalue
	 * @param fields array of one row for each field
	 * @throws IOException if an IOException occurs
	 */
	private void addArray(Object[] fields) throws IOException {
		if (fields == null) return;
		// Elements alternate name and value. Names go through toString, and an odd last element is
		// ignored.
		for (int i=0; i<fields.length-1; i+=2) {
			this.addField(fields[i].toString(), fields[i+1]);
		}
	}
	
	/**
	 * Completes the POST request, ending the multipart section and returning
	 * the response.
	 * 
	 * @return an InputStream representing the server response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	public final InputStream getResponse() throws IOException {
		// The closing delimiter is "--" boundary "--" CRLF. This must be the last write, since the
		// output is closed before the response is read.
		writeBoundary();
		writeLine( "--" );
		// writeBoundary above guarantees outputStream is set, even when no part was added.
		outputStream.close();
		// getInputStream completes the request if needed and waits for the server's response.
		return connection.getInputStream();
	}

	/**
	 * @param fields
	 * @return response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private InputStream submitFields(Map<String, Object> fields) throws IOException {
		this.addFields(fields);
		return this.getResponse();
	}
	
	/**
	 * 
	 * @param fields
	 * @return a response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private InputStream submitArray(Object[] fields) throws IOException {
		this.addArray(fields);
		return this.getResponse();
	}
	
	/**
	 * 
	 * @param headers
	 * @param fields
	 * @return response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private InputStream submitHeadersAndFields(Map<String, String> headers, Map<String, Object> fields) throws IOException {
		if (headers != null) {
			this.headers.putAll(headers);
		}
		this.addFields(fields);
		return this.getResponse();
	}
	
	/**
	 * 
	 * @param headers
	 * @param fields
	 * @return response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private InputStream submitHeadersAndArray(String[] headers, Object[] fields) throws IOException {
		if (headers != null) {
			for (int i=0; i<headers.length-1; i+=2) {
				this.addHeader(headers[i], headers[i+1]);
			}
		}
		this.addArray(fields);
		return this.getResponse();
	}
	
	/**
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @return Response
	 * @throws IOException
	 *             error
	 */
	private InputStream submitField(String name, Object value) throws IOException {
		this.addField(name, value);
		return this.getResponse();
	}
	
	/**
	 * @param n1
	 * @param v1
	 * @param n2
	 * @param v2
	 * @return response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	private InputStream submitTwoFields(String n1, Object v1, String n2, Object v2) throws IOException {
		// Each submit method adds its fields in order and ends with getResponse, so the request
		// takes no more parts afterwards.
		this.addField(n1, v1);
		return this.submitField(n2, v2);
	}
	
	/**
	 * @param n1
	 * @param v1
	 * @param n2
	 * @param v2
	 * @param n3
	 * @param v3
	 * @return response
	 * @throws IOException
	 *             if an IOException occurs
	 */
	@SuppressWarnings("unused")
	private InputStream submitThreeFields(String n1, Object v1, String n2, Object v2, String n3, Object v3) throws IOException {
		this.addField(n1,v1);
		return this.submitTwoFields(n2,v2,n3,v3);
	}
	
	/**
	 * Creates a random token for use in generating random boundaries.
	 * @return the random number as a base-36 String.
	 */
	private static String randomToken() {
		// Base 36 uses digits and lowercase letters. A negative value keeps its leading '-'.
		return Long.toString(RANDOM.nextLong(),36);
	}
	
	/**
	 * Lazy bindings to set the output onto this MultipartRequest's local variable.
	 * @throws IOException - an I/O error occurs.
	 */
	private void ensureOutput() throws IOException {
		// The first call connects, so every change to the connection's request properties must
		// come before the first write.
		if (this.outputStream == null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				connection.setRequestProperty(h.getKey(), h.getValue());
			}
			this.outputStream = connection.getOutputStream();
		}
	}

	/**
	 * Write a single quotation mark.
	 * @throws IOException
	 */
	private void writeQuote() throws IOException {
		ensureOutput();
		outputStream.write('"');
	}

	/**
	 * Write a given string to the output stream.
	 * @param s the string to write to the output stream.
	 * @throws IOException 
	 */
	private void writeString(final String s) throws IOException {
		ensureOutput();
		// getBytes() uses the platform default charset, so non-ASCII names and values depend on
		// it.
		outputStream.write(s.getBytes());
	}

	/**
	 * Write a new line chacter as a carriage return and a line feed.
	 * @throws IOException
	 */
	private void writeNewline() throws IOException {
		ensureOutput();
		writeString("\r\n");
	}

	/**
	 * Write a line followed by a newline.
	 * @param s the string to write to the output stream.
	 * @throws IOException
	 */
	private void writeLine(String s) throws IOException {
		ensureOutput();
		writeString(s);
		writeNewline();
	}

	/** Método utilitário que lê dados de uma entrada e os grava em uma saída. 
	 * @param inStream Fonte dos dados de entrada.
	 * @param outStream Stream de saída.
	 * @throws IOException
	 */
	private static void copyStream(final InputStream inStream, final OutputStream outStream) throws IOException {
    	// A 500000-byte buffer is allocated on every call.
    	final byte[] buffer = new byte[500000];

    	/* Sincroniza no stream de entrada durante a leitura. */ 
    	synchronized (inStream) { 
    		// Locking on inStream keeps other code synchronized on the same stream from reading it
    		// mid-copy. A read of 0 bytes just loops again.
    		int bytesRead;
        	/* Continua a leitura da stream até que ela anuncie que não há mais nada. */ 
        	while ((bytesRead = inStream.read(buffer, 0, buffer.length)) >= 0) {
        		/* Porções serão escritas conforme chegarem. */
        		outStream.write(buffer, 0, bytesRead);
        	}
		}
    	// The input stream is not closed. Flushing here pushes each part's data out as soon as it
    	// is copied.
    	outStream.flush();
    }


	/**
	 * Writes a disposition section in a multipart request.
	 * @param name the section name
	 * @throws IOException
	 */
	private void writeDisposition(String name) throws IOException {
		// The CRLF that ends the boundary line is written here, so writeBoundary must always be
		// followed by writeDisposition, or by "--" in getResponse.
		writeNewline();
		writeString("Content-Disposition: form-data; name=\"");
		writeString(name);
		writeQuote();		
	}

	private void addBytesFile(String compReference, String fileName, byte[] fileBytes)
			throws IOException {
		writeBoundary();
		writeDisposition(compReference);
		writeString( FILENAME_PARAM );
		writeString( fileName );
		writeQuote();
		writeNewline();
		writeString( CONTENT_TYPE_HEADER );
		String fileContentType = URLConnection.guessContentTypeFromName(fileName);
		if (fileContentType == null) fileContentType = OCTET_STREAM_TYPE;
		String type = fileContentType;
		writeLine( type );
		writeNewline();
		// outputStream is set by the writes above. A null fileBytes throws NullPointerException.
		outputStream.write(fileBytes);
		outputStream.flush();
		writeNewline();
	}
	
	private void addBytesWithType(String fileName, byte[] fileBytes, String fileType, String compReference)
			throws IOException {
		writeBoundary();
		writeDisposition(compReference);
		writeString( FILENAME_PARAM );
		writeString( fileName );
		writeQuote();
		writeNewline();
		writeString( CONTENT_TYPE_HEADER );
		String fileContentType = fileType;
		if(fileContentType == null)
			fileContentType = URLConnection.guessContentTypeFromName(fileName);
		if (fileContentType == null) fileContentType = OCTET_STREAM_TYPE;
		String type = fileContentType;
		writeLine( type );
		writeNewline();
		outputStream.write(fileBytes);
		outputStream.flush();
		writeNewline();
	}
	
	/**
	 * Simply writes "--" and the boundary.
	 * @see #boundary 
	 * @throws IOException
	 */
	private void writeBoundary() throws IOException {
		// No line break follows the boundary; the caller supplies it.
		writeString("--");
		writeString(this.boundary);
	}
}
