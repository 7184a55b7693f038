/*
 * Merges several uploaded signatures over one uploaded document into a single attached signature
 * and returns it as raw bytes. The CMS license flag is checked first. Each signature part is
 * opened as a stream in upload order, and the list goes to the utility service with the document
 * stream. The stream that comes back is read fully into a byte array that becomes an octet-stream
 * body.
 */
package br.com.seldetra.hub.controller;

import br.com.seldetra.hub.config.component.License;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.service.UtilService;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Classe que faz o processo de juncao de assinaturas
 *
 */
@RestController
@RequestMapping(value = "/v1/util")
public class UtilController {

    /**
     * Field-injected service that performs the merge; this controller only adapts the multipart
     * input and the output.
     */
    @Autowired
    private UtilService utilService;
    
    @Autowired
    private License license;

    /**
     * Adiciona assinaturas em apenas um attached
     */
    @RequestMapping(value = "/assinaturas", method = RequestMethod.POST)
    public ResponseEntity<byte[]> juntarAssinaturas(@RequestParam MultipartFile[] assinaturas,
            @RequestParam MultipartFile documento) throws ExcecaoCMS, IOException {
        
        if (!license.isCMS()) {
            throw new HubException("excecao.hub.license.cms");
        }
        
        // The streams are added in the same order as the uploaded "assinaturas" parts, so the
        // service receives them in upload order.
        List<InputStream> assinaturasStream = new ArrayList<>();

        for (int i = 0; i < assinaturas.length; i++) {
            assinaturasStream.add(assinaturas[i].getInputStream());
        }
        InputStream assinaturaAttachedStream = utilService.juntarAssinaturas(assinaturasStream, documento.getInputStream());
        // The merged result is read completely into memory before the response is built, so the
        // response size matches the whole attached signature.
        byte[] assinaturaAttached = IOUtils.toByteArray(assinaturaAttachedStream);
        return ResponseEntity.status(HttpStatus.OK).contentType(MediaType.APPLICATION_OCTET_STREAM).body(assinaturaAttached);
    }
}
