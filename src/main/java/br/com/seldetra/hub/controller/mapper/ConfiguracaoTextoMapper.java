/*
 * Converts the optional configuracao_texto JSON text into a ConfiguracaoTextoDTO, returning null
 * when the text is absent. Errors become a 400 HubException that names configuracao_texto, and
 * syntax errors also give their line and column.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class ConfiguracaoTextoMapper {

    private ConfiguracaoTextoMapper() {

    }

    public static ConfiguracaoTextoDTO makeConfiguracaoTextoDTO(String configuracaoTexto) {
        try {
            // A null argument short-circuits to null, which is how the PDF endpoint gets a null
            // text configuration when the parameter is omitted.
            return (configuracaoTexto != null) ? new ObjectMapper().readValue(configuracaoTexto, ConfiguracaoTextoDTO.class) : null;
        } catch (JsonParseException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_texto' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
        } catch (IOException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_texto'");
        }
    }

}
