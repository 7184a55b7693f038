/*
 * Parses the dados_inicializar JSON text into one of two request types, one for PDF and one for
 * XML. Both methods follow the same steps and report errors the same way. A syntax error becomes a
 * 400 HubException naming the field with its line and column, and any other read error a 400
 * HubException naming only the field. Neither method checks for null input the way the
 * optional-configuration mappers do.
 */
package br.com.seldetra.hub.controller.mapper;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestPDF;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestXML;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;

public class InicializarAssinaturaPkcs1Mapper {

    private InicializarAssinaturaPkcs1Mapper() {
    }

    /**
     * Targets the PDF request type; the same JSON text passed to the XML method below is bound to
     * a different class.
     */
    public static InicializarAssinaturaPkcs1RequestPDF makeInicializarAssinaturaPkcs1Request(String dadosInicializar) {
        try {
            return new ObjectMapper().readValue(dadosInicializar, InicializarAssinaturaPkcs1RequestPDF.class);
        } catch (JsonParseException e) {
            // JsonParseException is caught first since it is a subclass of IOException; the
            // location comes from the parser's error position.
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_inicializar' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
        } catch (IOException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_inicializar'");
        }
    }
    
    /**
     * Identical to the PDF variant except for the target class
     * InicializarAssinaturaPkcs1RequestXML, so error messages name the same field for both
     * formats.
     */
    public static InicializarAssinaturaPkcs1RequestXML makeInicializarAssinaturaPkcs1RequestXML(String dadosInicializar) {
        try {
            return new ObjectMapper().readValue(dadosInicializar, InicializarAssinaturaPkcs1RequestXML.class);
        } catch (JsonParseException e) {
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_inicializar' na linha " + e.getLocation().getLineNr() + ", coluna: " + e.getLocation().getColumnNr());
        } catch (IOException e) {
            // Covers failures that are not syntax errors, for example unknown properties or type
            // mismatches that Jackson reports as mapping exceptions.
            throw new HubException("excecao.hub.json.invalido", HttpStatus.BAD_REQUEST, "'dados_inicializar'");
        }
    }
}
