/*
 * Owns a CertificadoManager and fills its certificate filters either from a JSON parameter object
 * or from application properties.
 */
package br.com.torlavia;

import br.com.torlavia.assinatura.certificado.CertificadoManager;
import br.com.torlavia.enums.LSAAssinaturaParametrosEnum;
import br.com.torlavia.util.LSGStringUtils;

import org.json.JSONObject;

public class LSACertificadoManager {

    private CertificadoManager certificadoManager;
    
    public LSACertificadoManager() {
        certificadoManager = new CertificadoManager();
    }

    public CertificadoManager getCertificadoManager() {
        return certificadoManager;
    }
    
    /**
     * Configura os filtros pelos parâmetros recebidos
     * @param parametros Objeto JSON
     */
    public void setFiltrosParametros(JSONObject parametros) {
        // org.json getString and getBoolean throw JSONException for a missing key, so all five
        // keys read here must be present.
        certificadoManager.setFiltroCPF(parametros.getString(LSAAssinaturaParametrosEnum.FILTRO_CPF.toString()));
        certificadoManager.setFiltroCNPJ(parametros.getString(LSAAssinaturaParametrosEnum.FILTRO_CNPJ.toString()));
        
        // Inverted: showing invalid certificates set to true makes the manager accept non-valid
        // ones.
        certificadoManager.setSomenteValido(!parametros.getBoolean(
                LSAAssinaturaParametrosEnum.EXIBE_CERTIFICADOS_INVALIDOS.toString()));
        
        String qtdeDiasValido = parametros.getString(
                LSAAssinaturaParametrosEnum.QTDE_DIAS_CERTIFICADO_VALIDO.toString());
        // An empty string keeps the manager's current day count; any non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        if (!qtdeDiasValido.equals("")) {
            certificadoManager.setQtdDiasValido(Integer.parseInt(qtdeDiasValido));
        }
        
        certificadoManager.setHash(parametros.getString(LSAAssinaturaParametrosEnum.HASH_CERTIFICADO.toString()));        
    }
    
    /**
     * Configura os parâmetros pelas propriedades
     * @param propriedades
     */
    public void setFiltrosPropriedades(LSGPropriedades propriedades) {
        String prop = propriedades.getPropriedade("assinatura.tokens");
        // An empty property leaves the token search setting untouched; otherwise the text is
        // converted with LSGStringUtils.getBoolean.
        if (prop.equals("")) {
            return;
        }  
 
        certificadoManager.setBuscaCertificadoTokens(LSGStringUtils.getBoolean(prop));
    }
}
