/*
 * Turns the dados_assinatura JSON text into an AssinaturaKMSDTO with Jackson. A syntax error
 * becomes a 400 HubException that gives the line and column of the error. Any other read error
 * becomes a 400 HubException that names only the field.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaKMSDTO;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class AssinaturaKMSMapper {

    private AssinaturaKMSMapper() {
    }

    /**
     * Transforma texto em DTO
     *
     * @param dadosAssinatura JSON em formato texto
     * @return DTO a partir do JSON
     */
    public static AssinaturaKMSDTO makeAssinaturaKMSDTO(String dadosAssinatura) {
        try {
            // A new ObjectMapper is built on each call, so no mapper state is shared between
            // requests.
            return new ObjectMapper().readValue(dadosAssinatura, AssinaturaKMSDTO.class);
        } catch (JsonParseException e) {
            // This catch must stay before the IOException one, because JsonParseException is a
            // subclass of IOException and would otherwise never be reached.
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_assinatura' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
        } catch (IOException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_assinatura'");
        }
    }
}
