/*
 * Serves results of signing operations kept in a shared Guava LoadingCache under an operation id.
 * One endpoint returns the whole cached result as JSON. The other passes that result and a hash to
 * DownloadService and streams the returned signed PDF as an attachment. Both reject an id whose
 * cache value is not a ResultadoOperacaoAssinaturaDTO with a bad-request HubException.
 */
package br.com.seldetra.hub.controller;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.service.DownloadService;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/v1/pdf")
public class ArquivoAssinadoController {

	private static Logger LOGGER = LoggerFactory.getLogger(ArquivoAssinadoController.class);

    private final DownloadService downloadService;
    
    /**
     * Injected by bean name rather than type; values are typed Object, so each read checks the
     * type before casting.
     */
    @Resource(name = "cacheDownload")
    private LoadingCache<String, Object> cacheDownload;

    @Autowired
    public ArquivoAssinadoController(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @GetMapping("/operacoes/{id}")
    public ResponseEntity<?> getOperacao(@PathVariable("id") String id) throws ExecutionException {    	
        // LoadingCache.get may run the cache loader for an absent id; a loader failure leaves this
        // method as ExecutionException, while the download endpoint maps it to a HubException.
        Object cachedObject = cacheDownload.get(id);
        if (!(cachedObject instanceof ResultadoOperacaoAssinaturaDTO))
            throw new HubException("excecao.hub.pdf.documento.download.expirado", HttpStatus.BAD_REQUEST);
        return ResponseEntity.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON_UTF8).body((ResultadoOperacaoAssinaturaDTO) cachedObject);
    }

    @GetMapping("/operacoes/{id}/assinaturas/{hash}")
    public ResponseEntity<?> getArquivoPdfAssinado(@PathVariable("id") String id, @PathVariable("hash") String hash) {

		LOGGER.info("Processo para baixar documento assinado iniciado. ID do documento = " + id + ", hash do documento = " + hash);
		
		Object cachedObject;
    	
    	try {
    		cachedObject = cacheDownload.get(id);
    		
    		if (!(cachedObject instanceof ResultadoOperacaoAssinaturaDTO))
    			throw new HubException("excecao.hub.pdf.documento.download.expirado", HttpStatus.BAD_REQUEST);
			
		} catch (ExecutionException e) {
			// A loader failure gets the same expired-download error as a value of the wrong type,
			// so the client sees one error code for both.
			throw new HubException("excecao.hub.pdf.documento.download.expirado", HttpStatus.BAD_REQUEST);
		}
    	
    	ResultadoOperacaoAssinaturaDTO resultado = (ResultadoOperacaoAssinaturaDTO) cachedObject;

    	// The hash selects the document within the result and also becomes the resource
    	// description, so hash abc gives the description abc.pdf.
    	org.springframework.core.io.Resource resource = new ByteArrayResource(downloadService.getArquivoPdfAssinado(resultado, hash),
    			 hash + ".pdf");
    	
    	// The file name is taken from between the brackets of the resource description
    	String descricaoResource = resource.getDescription();
    	// ByteArrayResource reports its description as "Byte array resource [abc.pdf]", so this
    	// yields abc.pdf; lastIndexOf keeps any brackets inside the name itself.
    	String nomeArquivo = descricaoResource.substring(descricaoResource.indexOf('[') + 1, descricaoResource.lastIndexOf(']'));
    	
    	LOGGER.info("Processo para baixar documento assinado finalizado. ID do documento = " + id + ", hash do documento = " + hash);
        
    	return ResponseEntity.status(HttpStatus.OK)
        		.header("Content-Disposition", "attachment; filename=\"" + nomeArquivoCabecalho(nomeArquivo) + "\"")
                .contentType(MediaType.APPLICATION_PDF)
                .body(resource);
        
    }

    /**
     * Replaces control characters, double quotes and backslashes with underscores so the name
     * cannot close the quoted filename value or split the header line; a"b becomes a_b.
     */
    private static String nomeArquivoCabecalho(String nome) {
        return nome.replaceAll("[\\p{Cntrl}\"\\\\]", "_");
    }

}
