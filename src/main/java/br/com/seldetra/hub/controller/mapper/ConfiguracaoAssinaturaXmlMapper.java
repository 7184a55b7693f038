/*
 * Parses the optional configuracao_assinatura JSON text into a ConfiguracaoAssinaturaXmlDTO. A
 * null input returns null without touching Jackson. Parse failures become 400 HubExceptions, with
 * line and column only for syntax errors.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.ConfiguracaoAssinaturaXmlDTO;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class ConfiguracaoAssinaturaXmlMapper {
	
	private ConfiguracaoAssinaturaXmlMapper(){}
	
	public static ConfiguracaoAssinaturaXmlDTO makeConfiguracaoAssinaturaXml(String confAssinatura) {
		try{
                    // The null check lets callers pass an absent optional parameter straight
                    // through; the result is then null, not an empty DTO.
                    return (confAssinatura != null) ? new ObjectMapper().readValue(confAssinatura, ConfiguracaoAssinaturaXmlDTO.class) : null;
		}catch (JsonParseException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_assinatura' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
		}catch (IOException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_assinatura'");
		}
	}

}
