/*
 * Decides at startup which of the CMS, PDF and XML features are licensed. Each configured license
 * string is Base64-decoded and RSA-decrypted with the public key bundled at
 * /static/public_key.der. A feature is enabled only when the plaintext is exactly its lowercase
 * name. The resulting flags build the License bean.
 */
package br.com.seldetra.hub.config;

import br.com.seldetra.hub.config.component.License;
import br.com.seldetra.hub.exception.HubException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LicenseConfig {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseConfig.class);
	
	@Value("${license.cms}")
	private String encodedCMS;
	
	@Value("${license.pdf}")
	private String encodedPDF;
	
	@Value("${license.xml}")
	private String encodedXML;
	
	/**
	 * These flags are false by default and are set to true only by a successful check in
	 * configureLicense.
	 */
	private boolean isCMS;
	private boolean isPDF;
	private boolean isXML;
	
	@Bean
	public License getLicense() {
		configureLicense();
		return new License(isCMS, isPDF, isXML); 
		
	}

	@SuppressWarnings("deprecation")
	private void configureLicense() {
		try {
			// Registering Bouncy Castle is required for KeyFactory.getInstance("RSA","BC") below.
			Security.addProvider(new BouncyCastleProvider());
			
			LOGGER.info("Obtendo chave pública");
			byte[] bytes = IOUtils.toByteArray(getClass().getResourceAsStream("/static/public_key.der"));
			LOGGER.info("Chave pública obtida com sucesso");
			KeyFactory kf = KeyFactory.getInstance("RSA","BC");
        
			// A null or empty license leaves the feature disabled without attempting decryption.
			if(encodedCMS != null && !encodedCMS.isEmpty()){
				LOGGER.info("Realizando a verificação da licença CMS");
				String s = verificarRSA(bytes, kf, encodedCMS, "CMS");
		        
		        if(s.equals("cms")){
		        	isCMS = true;
		        	LOGGER.info("Licença CMS verificada com sucesso");
		        }
			}
	        	    
			if(encodedPDF != null && !encodedPDF.isEmpty()){
				LOGGER.info("Realizando a verificação da licença PDF");		
				String s = verificarRSA(bytes, kf, encodedPDF, "PDF");
					
				if(s.equals("pdf")){
					isPDF = true;
					LOGGER.info("Licença PDF verificada com sucesso");
				}
			}
			
			if(encodedXML != null && !encodedXML.isEmpty()){
				LOGGER.info("Realizando a verificação da licença XML");
				String s = verificarRSA(bytes, kf, encodedXML, "XML");
				
				if(s.equals("xml")){
					isXML = true;
					LOGGER.info("Licença XML verificada com sucesso");
				}
			}
		} catch (Exception e) {
			// Failures outside verificarRSA, such as a missing key resource or provider, abort
			// bean creation.
			throw new HubException("excecao.hub.license.cifra", e);
		}	
	}
    
	/**
	 * Any failure while decoding or decrypting is logged and returns "", which matches no feature
	 * name, so a bad license only disables that feature.
	 */
	private String verificarRSA(byte[] chave, KeyFactory kf, String encoded, String padrao){
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(chave); 	        
			PublicKey publicKey = kf.generatePublic(spec);
	        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.DECRYPT_MODE, publicKey);
	        byte[] decifrado = cipher.doFinal(Base64.decode(encoded));
	        // The bytes are decoded with the platform default charset before comparison.
	        return new String(decifrado);
		} catch (Exception e) {
			LOGGER.error("Erro ao verificar a licença " + padrao);
			return "";
		}
	}
}
