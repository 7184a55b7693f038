/*
 * Helpers for multipart uploads. validarDocumento rejects a null or empty file array with a 400
 * HubException. getDocumentosStream opens one InputStream per file, in array order, and does no
 * null check of its own.
 */
package br.com.seldetra.hub.util;

import br.com.seldetra.hub.exception.HubException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

public class DocumentUtil {
	
	private DocumentUtil() {}

	/**
	 * collect opens every stream immediately. An IOException on any file aborts the whole call as
	 * an UncheckedIOException, and no list is returned.
	 */
	public static List<InputStream> getDocumentosStream(final MultipartFile[] documento) {
		
		return Arrays.stream(documento).map(t -> {
			try {
				return t.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				throw new UncheckedIOException(e);
			}
		}).collect(Collectors.toList());
		
	}
	
	public static void validarDocumento(final MultipartFile[] documento) {
		if (documento == null ) {
			throw new HubException("excecao.hub.requisicao.documento", HttpStatus.BAD_REQUEST);
		}
		// An empty array gets the same message key and status as null, so callers cannot tell the
		// two cases apart.
		if (documento.length == 0) {
			throw new HubException("excecao.hub.requisicao.documento", HttpStatus.BAD_REQUEST);					
		}
	}
	
	
}
