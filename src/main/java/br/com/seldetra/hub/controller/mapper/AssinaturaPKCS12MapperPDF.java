/*
 * Parses the dados_assinatura JSON text into an AssinaturaPKCS12PDF for the PDF signing endpoint.
 * Syntax errors are reported as a 400 HubException with the line and column where parsing failed.
 * Other read errors, such as a value of the wrong type, get a 400 HubException that names only the
 * field. A JSON null literal is returned as null, not treated as an error.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaPKCS12PDF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class AssinaturaPKCS12MapperPDF {

    private AssinaturaPKCS12MapperPDF() {
    }

    /**
     * Transforma texto em DTO
     *
     * @param dadosAssinatura JSON em formato texto
     * @return DTO a partir do JSON
     */
    public static AssinaturaPKCS12PDF makeAssinaturaPKCS12PDF(String dadosAssinatura) {
        try {
            return new ObjectMapper().readValue(dadosAssinatura, AssinaturaPKCS12PDF.class);
        } catch (JsonParseException e) {
            // Catching the subclass JsonParseException before IOException is what lets syntax
            // errors carry their location.
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_assinatura' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
        } catch (IOException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_assinatura'");
        }
    }

}
