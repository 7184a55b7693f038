/*
 * Exposes two POST endpoints that sign with a PKCS12 file whose password arrives in the "pfx"
 * header: one signs a CMS hash from a JSON body, the other signs an uploaded PDF from multipart
 * parts. Each endpoint first checks its own license flag and throws before any work if it is off.
 * The PDF endpoint validates the upload, turns its JSON text parameters into DTOs through the
 * mapper classes, then hands the document and optional image streams to the PDF service. It adds a
 * download link to each signed document in the result and closes both streams in a finally block.
 */
package br.com.seldetra.hub.controller;

import br.com.seldetra.hub.config.component.License;
import br.com.seldetra.hub.controller.mapper.AssinaturaPKCS12MapperPDF;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoImagemMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoTextoMapper;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaPKCS12PDF;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.request.AssinaturaHashPkcs12Request;
import br.com.seldetra.hub.response.AssinaturaHashResponse;
import br.com.seldetra.hub.service.AssinadorCMSService;
import br.com.seldetra.hub.service.AssinadorPDFService;
import br.com.seldetra.hub.util.DTOValidator;
import br.com.seldetra.hub.util.DocumentUtil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/v1")
public class AssinadorPkcs12Controller {

    private static Logger LOGGER = LoggerFactory.getLogger(AssinadorPkcs12Controller.class);

    private final AssinadorCMSService assinadorCMSService;

    private final AssinadorPDFService assinadorPDFService;

    /**
     * Field-injected license whose flags gate the two endpoints: isCMS for the hash signing and
     * isPDF for the PDF signing.
     */
    @Autowired
    private License license;

    @Autowired
    public AssinadorPkcs12Controller(final AssinadorCMSService assinadorCMSService, AssinadorPDFService assinadorPDFService) {
        this.assinadorCMSService = assinadorCMSService;
        this.assinadorPDFService = assinadorPDFService;
    }

    /**
     * Faz a assinatura CMS com arquivo PKCS12
     */
    @PostMapping("/pkcs12/assinaturas")
    public AssinaturaHashResponse assinar(@RequestHeader("pfx") String senha,
            @RequestBody AssinaturaHashPkcs12Request request)
            throws ExcecaoX509, ExcecaoSigner, IOException, ExcecaoTS {
        
        // The license check comes before logging and the service call, so an unlicensed request
        // does no signing work; no HTTP status is passed to the exception here.
        if (!license.isCMS()) {
            throw new HubException("excecao.hub.license.cms");
        }
        
        LOGGER.info("Processo de assinatura CMS via PKCS12 iniciado");
        // The header password and the JSON body go to the CMS service together, and its response
        // is returned as is.
        AssinaturaHashResponse assinaturaHashResponse = assinadorCMSService.assinarHashPkcs12(request, senha);
        LOGGER.info("Processo de assinatura CMS via PKCS12 finalizado");
        return assinaturaHashResponse;
    }

    /**
     * Faz a assinatura de um PDF com arquivo PKCS12
     */
    @PostMapping("/pdf/pkcs12/assinaturas")
    public ResponseEntity<?> assinar(
            @Valid @RequestPart(name = "documento") MultipartFile[] documento,
            @RequestPart(name = "imagem", required = false) MultipartFile imagem,
            @RequestParam(name = "dados_assinatura") String dadosAssinatura,
            @RequestParam(name = "configuracao_imagem", required = false) String configuracaoImagem,
            @RequestParam(name = "configuracao_texto", required = false) String configuracaoTexto,
            @RequestHeader("pfx") String senha)
            throws IOException, CertificateEncodingException, ExcecaoSigner, ExcecaoX509UtilCalcularHash, ExcecaoCertificado, ExcecaoX509Repositorio, ExcecaoTS {
        
        if (!license.isPDF()) {
            throw new HubException("excecao.hub.license.pdf");
        }

        LOGGER.info("Processo de assinatura PDF via PKCS12 iniciado");

        // Runs before the first read of documento[0].
        DocumentUtil.validarDocumento(documento);
        
        // Only documento[0] is used from here on; this method reads no other element of the array.
        LOGGER.info("Documento=[" + documento[0].getOriginalFilename() + "]");

        if (imagem != null) {
            LOGGER.info("Imagem=[" + imagem.getOriginalFilename() + "]");
        }

        // Malformed JSON already fails inside the mapper with a 400 HubException; a body that is
        // the JSON literal null makes Jackson return null, which the next call rejects.
        AssinaturaPKCS12PDF assinaturaPKCS12PDF = AssinaturaPKCS12MapperPDF.makeAssinaturaPKCS12PDF(dadosAssinatura);
        validarDadosInicializar(assinaturaPKCS12PDF);
        // The null check runs first, so the validator always receives a parsed object for the
        // signature data.
        new DTOValidator<>().validate(assinaturaPKCS12PDF);
        
        // When configuracao_imagem is absent, the mapper returns null without parsing, and that
        // null DTO is what the validator and the service receive; the text configuration below
        // works the same way.
        ConfiguracaoImagemDTO confImagemDTO = ConfiguracaoImagemMapper.makeConfiguracaoImagemDTO(configuracaoImagem);
        new DTOValidator<>().validate(confImagemDTO);

        ConfiguracaoTextoDTO conftextoDTO = ConfiguracaoTextoMapper.makeConfiguracaoTextoDTO(configuracaoTexto);
        new DTOValidator<>().validate(conftextoDTO);

        // The document stream is opened before the try, and the image stream inside it, so a
        // failure while opening the image stream still reaches the finally that closes the
        // document.
        InputStream doc = documento[0].getInputStream();
        InputStream image = null;
        ResultadoOperacaoAssinaturaDTO assinatura;
        try {
            image = ((imagem != null) ? imagem.getInputStream() : null);

            assinatura = assinadorPDFService.assinar(assinaturaPKCS12PDF, senha,
                    confImagemDTO, conftextoDTO, doc, image);

            // For each signed document, methodOn records a call to the download endpoint with the
            // operation identifier and that document's hash without invoking it, and linkTo turns
            // the call into a self link.
            for (DocumentoPdfAssinado docAssinado: assinatura.getDocumentos()) {
                docAssinado.add(ControllerLinkBuilder.linkTo(
                        ControllerLinkBuilder.methodOn(ArquivoAssinadoController.class).getArquivoPdfAssinado(assinatura.getIdentificador(), docAssinado.getHash())
                        ).withSelfRel());
            }
        } finally {
            // The streams are closed after the service and the link building are done with them,
            // or when either of them fails.
            try {
                // The nested try/finally means that an exception from closing the image stream
                // still lets the document stream be closed.
                if (image != null) {
                    image.close();
                }
            } finally {
                doc.close();
            }
        }
        
        LOGGER.info("Processo de assinatura PDF via PKCS12 finalizado");

        // The whole operation result, including the links added above, is sent with status 200 as
        // UTF-8 JSON.
        return ResponseEntity.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON_UTF8).body(assinatura);
    }

    /**
     * Rejects null signature data with a 400 HubException, the case that arises when
     * dados_assinatura parses to JSON null.
     */
    private void validarDadosInicializar(AssinaturaPKCS12PDF assinaturaPKCS12PDF) {
        if (assinaturaPKCS12PDF == null) {
            throw new HubException("excecao.hub.pdf.campo.dadosassinatura", HttpStatus.BAD_REQUEST);
        }
    }

}
