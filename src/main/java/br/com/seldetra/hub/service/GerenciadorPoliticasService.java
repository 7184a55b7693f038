package br.com.seldetra.hub.service;

import br.com.seldetra.hub.exception.PerfilAssinaturaInvalidoException;
import br.com.seldetra.hub.properties.GerenciadorDePoliticasProperties;
import br.com.seldetra.signer.base.enums.Perfil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Classe que gerencia os políticas
 */
@Service
public class GerenciadorPoliticasService {

	private static Logger LOGGER = LoggerFactory.getLogger(GerenciadorPoliticasService.class);
	
	private final GerenciadorDePoliticasProperties gerenciadorDePoliticasProperties;
	
	/**
	 * Fixed-profile URLs used by getUrlPoliticaPAdES(Perfil) and getUrlPoliticaXAdES(Perfil). The
	 * methods that take a PoliticaDeAssinatura use the URL of that entry instead.
	 */
	@Value("${hub.pades.politica.adrb.url}")
	private String politicaADRBpdf;
	@Value("${hub.pades.politica.adrt.url}")
	private String politicaADRTpdf;
	@Value("${hub.pades.politica.adrc.url}")
	private String politicaADRCpdf;
	@Value("${hub.pades.politica.adra.url}")
	private String politicaADRApdf;
	@Value("${hub.pades.politica.diretorio}")
	private String diretorioPoliticas;
	
	@Value("${hub.xades.politica.adrb.url}")
	private String politicaADRBxml;
	@Value("${hub.xades.politica.adrt.url}")
	private String politicaADRTxml;

	@Autowired
	public GerenciadorPoliticasService(final GerenciadorDePoliticasProperties gerenciadorDePoliticasProperties){
		this.gerenciadorDePoliticasProperties = gerenciadorDePoliticasProperties;
	}
	

	/**
	 * Retorna a política para realização de uma assinatura.
	 * 
	 * @param perfilPolitica Perfil da política a ser usada para assinatura.
	 * 
	 * @return GerenciadorDePoliticasProperties.PoliticaDeAssinatura Política de assinatura.
	 * 
	 * @throw PerfilAssinaturaInvalidoException Caso o perfil de política informado não seja encontrado.
	 */
	public GerenciadorDePoliticasProperties.PoliticaDeAssinatura getPolitica(String perfilPolitica) {

		// The match is exact and case-sensitive against the configured perfil, and the first match
		// wins.
		return gerenciadorDePoliticasProperties.getPoliticasDeAssinatura()
				.stream()
				.filter(p -> p.getPerfil().equals(perfilPolitica))
				.findFirst()
				.orElseThrow(() -> new PerfilAssinaturaInvalidoException("excecao.hub.assinatura.perfil"));
	}
	
	/**
	 * Retorna o arquivo da política como um array de bytes.
	 * 
	 * @param politicaDeAssinatura Informações da política de assinatura.
	 * 
	 * @return byte[] Array de bytes com o conteúdo da política.
	 * 
	 * @throw IOException Caso os dados do arquivo não possam ser acessados.
	 */
	public byte[] getBytesPoliticaCAdES(GerenciadorDePoliticasProperties.PoliticaDeAssinatura politicaDeAssinatura) throws IOException {
		LOGGER.debug("Obtendo politica estática");

		// A configured directory replaces this prefix entirely and is concatenated directly with
		// the file name. It must therefore end with a separator, and it must start with "/", or
		// the name is resolved relative to this class's package.
		String path = "/static/politicas/";
		if(StringUtils.isNotBlank(gerenciadorDePoliticasProperties.getDiretorio())) {
			path = gerenciadorDePoliticasProperties.getDiretorio();
		}
		
		// The file is looked up on the classpath, not the file system.
		return lerRecurso((path) + politicaDeAssinatura.getArquivo());
	}

	/**
	 * Retorna a URL da política.
	 * 
	 * @param politicaDeAssinatura Informações da política de assinatura.
	 * 
	 * @return String URL da política.
	 */
	public String getUrlPoliticaCAdES(GerenciadorDePoliticasProperties.PoliticaDeAssinatura politicaDeAssinatura) {
		return politicaDeAssinatura.getUrl();
	}

	/**
	 * 
	 * Busca a política/NBRegra de acordo com o perfil (ADRT, ADRC, ADRA)
	 * 
	 * @param politica : Perfil (nível de assinatura) (ADRT, ADRC, ADRA)
	 * 
	 * @return Byte array da política/NBRegra
	 * @throws IOException 
	 * 
	 */
	public byte[] getBytesPoliticaPAdES(Perfil politica) throws IOException {
		LOGGER.debug("Obtendo politica estática");
			
		String path = "/static/politicas/";
		// Always reads from /static/politicas/ and ignores the configured directory. Any profile
		// other than ADRT, ADRC and ADRA, including CARIMBO and COMPLETA, gets the RB policy.
		switch (politica) {
		case ADRT: return lerRecurso((path) + "PA_PAdES_AD_RT_v1_1.der");
		case ADRC: return lerRecurso((path) + "PA_PAdES_AD_RC_v1_2.der");
		case ADRA: return lerRecurso((path) + "PA_PAdES_AD_RA_v1_2.der");
		
		default: return lerRecurso((path) + "PA_PAdES_AD_RB_v1_1.der");
		}
	}

	
	/**
	 * 
	 * Busca a política/NBRegra de acordo com o perfil (ADRT)
	 * 
	 * @param politica : Perfil (nível de assinatura) (ADRT)
	 * 
	 * @return Byte array da política/NBRegra
	 * @throws IOException 
	 * 
	 */
	public byte[] getBytesPoliticaXAdES(Perfil politica) throws IOException {
		LOGGER.debug("Obtendo politica estática");
			
		String path = "/static/politicas/";
		// Only ADRT has its own XAdES policy; every other profile gets RB.
		switch (politica) {
		case ADRT: return lerRecurso((path) + "PA_AD_RT_v2_3.xml");
		default: return lerRecurso((path) + "PA_AD_RB_v2_3.xml");
		}
	}

	private byte[] lerRecurso(String nome) throws IOException {
		try (InputStream in = this.getClass().getResourceAsStream(nome)) {
			return IOUtils.toByteArray(in);
		}
	}
	
	/**
	 * 
	 * Busca a URL da política/NBRegra de acordo com o perfil (ADRT, ADRC, ADRA)
	 * 
	 * @param politica : Perfil (nível de assinatura) (ADRT, ADRC, ADRA)
	 * 
	 * @return URL da política/NBRegra
	 * 
	 */
	public String getUrlPoliticaPAdES(Perfil politica) {
		// Same fallback as getBytesPoliticaPAdES(Perfil), so the returned URL matches the returned
		// policy bytes.
		switch (politica) {
		case ADRT: return politicaADRTpdf;
		case ADRC: return politicaADRCpdf;
		case ADRA: return politicaADRApdf;
		default: return politicaADRBpdf;
		}
	}

	/**
	 * 
	 * Busca a URL da política/NBRegra de acordo com o perfil (ADRT)
	 * @param politica : Perfil (nível de assinatura) (ADRT)
	 * @return URL da política/NBRegra
	 */
	public String getUrlPoliticaXAdES(Perfil politica) {
		switch (politica) {
		case ADRT: return politicaADRTxml;
		default: return politicaADRBxml;
		}
	}
	
	/**
	 * Obtêm perfil de assinatura em escopo Hub-SDK
	 * 
	 * @param perfil Perfil de assinatura
	 * 
	 * @return Perfil perfil de assinatura no escopo Hub-SDK
	 */
	public Perfil obterPerfilAssinatura(String perfil) {
		
		Perfil perfilEnum = null;
		
		try {
			// Upper-casing makes the name case-insensitive, so "adrt" and "ADRT" both resolve.
			perfilEnum = Perfil.valueOf(perfil.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new PerfilAssinaturaInvalidoException("excecao.hub.assinatura.perfil");
		}
		
		// Only these four profiles are accepted here, even though Perfil has other constants used
		// elsewhere in signing. Any other profile is rejected with the same message key as an
		// unknown name.
		if (perfilEnum != Perfil.BASICA && perfilEnum != Perfil.CARIMBO && perfilEnum != Perfil.ADRB && perfilEnum != Perfil.ADRT) {
			throw new PerfilAssinaturaInvalidoException("excecao.hub.assinatura.perfil");
		}
		
		return perfilEnum;
	}
}
