/*
 * Parses the optional configuracao_nodo JSON text into a ConfiguracaoNodoDTO through one static
 * method, turning every Jackson read failure into a 400 HubException.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.ConfiguracaoNodoDTO;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class ConfiguracaoNodoMapper {

/**
 * A null argument returns null without parsing. Parse failures become a 400 naming
 * 'configuracao_nodo', with the position added for syntax errors.
 */
public static ConfiguracaoNodoDTO makeConfiguracaoNodoDTO(String confNodo) {
		try{
                    // A new ObjectMapper is built on each call, so no parser state is shared
                    // between requests, and a literal JSON "null" also yields null.
                    return (confNodo != null) ? new ObjectMapper().readValue(confNodo, ConfiguracaoNodoDTO.class) : null;
		}catch (JsonParseException e) {
            // JsonParseException extends IOException, so this clause must come first; if the
            // clauses were swapped, the code would not compile.
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_nodo' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
		}catch (IOException e) {
            // Mapping errors, such as a field of the wrong type, land here with no position in the
            // message.
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_nodo'");
		}
	}
}
