/*
 * Converts the optional configuracao_imagem JSON text into a ConfiguracaoImagemDTO, or returns
 * null when no text is given. Jackson syntax errors become a 400 HubException with the failing
 * line and column. Other IOExceptions become a 400 HubException without a location.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class ConfiguracaoImagemMapper {
	
	private ConfiguracaoImagemMapper(){}
	
	public static ConfiguracaoImagemDTO makeConfiguracaoImagemDTO(String configuracaoImagem) throws IOException, JsonParseException, JsonMappingException {
		try{
			// With a null argument no parsing happens, so neither catch can run and the method
			// simply returns null.
			return (configuracaoImagem != null) ? new ObjectMapper().readValue(configuracaoImagem, ConfiguracaoImagemDTO.class) : null;
		}catch (JsonParseException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_imagem' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
		}catch (IOException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'configuracao_imagem'");
		}
	}

}
