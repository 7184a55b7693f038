/*
 * Holds the service's in-memory caches. Two Guava caches are exposed as beans whose entries expire
 * a configured number of seconds after being written. Three synchronized maps memoize KMS
 * certificates by UUID, signature policies by upper-cased profile, and PKCS#12 certificates by
 * signer. Each getter checks its map first; on a miss it asks the matching service, builds the
 * value and stores it. Nothing here removes map entries, so they last as long as the bean does.
 */
package br.com.seldetra.hub.cache;

import br.com.seldetra.hub.exception.KMSCompartimentoException;
import br.com.seldetra.hub.model.CertificadoKMS;
import br.com.seldetra.hub.model.CertificadoPkcs12;
import br.com.seldetra.hub.model.ChaveUsuario;
import br.com.seldetra.hub.model.PoliticaAssinatura;
import br.com.seldetra.hub.properties.GerenciadorDePoliticasProperties;
import br.com.seldetra.hub.service.GerenciadorDeCertificadosPkcs12Service;
import br.com.seldetra.hub.service.GerenciadorPoliticasService;
import br.com.seldetra.hub.service.KMSService;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheComponent {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CacheComponent.class);
	
	private final KMSService                             kmsService;
	private final GerenciadorPoliticasService 			 gerenciadorPoliticasService;
	private final GerenciadorDeCertificadosPkcs12Service gerenciadorDeCertificadosPkcs12Service;
	/**
	 * Keyed by the UUID passed by the caller. Only non-null UUIDs are ever stored.
	 */
	private final Map<String, CertificadoKMS>            certificadosKMS = Collections.synchronizedMap(new HashMap<String, CertificadoKMS>());
	
	/**
	 * Keyed by the profile name upper-cased, so lookups ignore case.
	 */
	private Map<String, PoliticaAssinatura>    politicas        = Collections.synchronizedMap(new HashMap<String, PoliticaAssinatura>());
	private Map<String, CertificadoPkcs12>     certificadosPkcs12 = Collections.synchronizedMap(new HashMap<String, CertificadoPkcs12>());
	
	@Value("${cache.limiteDownload}")
	private int limiteDownload;
	
	@Value("${cache.limiteContexto}")
	private int limiteContexto;
	
	@Autowired
	public CacheComponent(final KMSService    kmsService,
					      final GerenciadorPoliticasService gerenciadorPoliticasService,
					      final GerenciadorDeCertificadosPkcs12Service gerenciadorDeCertificadosPkcs12Service) {
		this.kmsService = kmsService;
		this.gerenciadorPoliticasService = gerenciadorPoliticasService;
		this.gerenciadorDeCertificadosPkcs12Service = gerenciadorDeCertificadosPkcs12Service;
	}
	
	@SuppressWarnings("unchecked")
	@Bean(name = "cacheContext")
	public LoadingCache<String, Object> loadingCache(){
		LOGGER.info("Tempo em que o contexto inicializar fica disponível para realizar a finalização da assinatura"
				+ " configurado para: "+limiteContexto);
		// On a miss, get stores and returns the key upper-cased, so "abc" yields "ABC". Real
		// values are expected to be put explicitly.
		CacheLoader<String, Object> cacheLoader = new CacheLoader<String, Object>() {
			@Override
			public String load(String key) {return key.toUpperCase();}
		};
		// An entry expires limiteContexto seconds after its last write, whether or not it is read.
		return CacheBuilder.newBuilder().expireAfterWrite(limiteContexto, TimeUnit.SECONDS).build(cacheLoader);
	}
	
	@SuppressWarnings("unchecked")
	@Bean(name = "cacheDownload")
	public LoadingCache<String, Object> cacheDocs(){
		LOGGER.info("Tempo em que o documento fica disponível para download configurado"
				+ " para: "+ limiteDownload);
		CacheLoader<String, Object> cacheLoader = new CacheLoader<String, Object>() {
			@Override
			public String load(String key) {return key.toUpperCase();}
		};
		// Same loader as the context cache, but entries live for limiteDownload seconds.
		return CacheBuilder.newBuilder().expireAfterWrite(limiteDownload, TimeUnit.SECONDS).build(cacheLoader);
	}
	
	//certificado kms
	public CertificadoKMS getCertificadoKMS(String identificador, String tokenCloud, String uuid) {
		// A null UUID never matches, because no null key is stored, so such calls always go to
		// KMS. The lookup and the later put are separate steps, so concurrent misses for one UUID
		// can each call KMS, and the last put wins.
		CertificadoKMS certificadoEmCache = certificadosKMS.get(uuid);
		if (certificadoEmCache != null) {
			LOGGER.info("Certificado de UUID "+uuid+" encontrado na cache.");
			return certificadoEmCache;
		}
		ChaveUsuario chaveUsuario = kmsService.obterChavePublicaPorCpf(identificador, tokenCloud, uuid);
			
		// Validating first means a missing key or certificate raises a KMSCompartimentoException
		// instead of a NullPointerException on the next line.
		validarChave(identificador, chaveUsuario);		
		
		// The certificate is built with the UUID returned by KMS, not the argument, while the
		// cache key stays the argument.
		CertificadoKMS certificadoKMS = new CertificadoKMS(chaveUsuario.getUuid(), chaveUsuario.getCertificado().getEncoded());

		if (uuid != null) {
			LOGGER.info("Certificado de UUID "+uuid+" adicionado na cache.");
			certificadosKMS.put(uuid,certificadoKMS);
		}
		return certificadoKMS;
	}
	
	//Politicas
	public PoliticaAssinatura getPolitica(String perfilPolitica) throws IOException {
		// "padrao" and "PADRAO" share one entry, but the service still receives the name as given.
		PoliticaAssinatura politicaEmCache = politicas.get(perfilPolitica.toUpperCase());
		if (politicaEmCache != null) {
			return politicaEmCache;
		}
		GerenciadorDePoliticasProperties.PoliticaDeAssinatura politicaDeAssinatura = gerenciadorPoliticasService.getPolitica(perfilPolitica);
		// The first four characters of the profile, in their original case, become the policy
		// identifier, so "abcdef" gives "abcd". Names shorter than four characters throw
		// StringIndexOutOfBoundsException.
		PoliticaAssinatura   politica    = new PoliticaAssinatura(perfilPolitica.substring(0, 4),
				                                                  gerenciadorPoliticasService.getBytesPoliticaCAdES(politicaDeAssinatura),
				                                                  gerenciadorPoliticasService.getUrlPoliticaCAdES(politicaDeAssinatura));
		
		politicas.put(perfilPolitica.toUpperCase(), politica);
		
		return politica;
	}
	
	//CERTIFICADO PKCS#12
	
	public CertificadoPkcs12 getCertificadoPkcs12(String signatario) throws IOException, ExcecaoSigner {
		// Unlike policies, signers are matched exactly, so names differing only in case are cached
		// and loaded separately.
		CertificadoPkcs12 certificadoPkcs12EmCache = certificadosPkcs12.get(signatario);
		if (certificadoPkcs12EmCache != null) {
			return certificadoPkcs12EmCache;
		}		
		
		CertificadoPkcs12 certificadoPkcs12 = gerenciadorDeCertificadosPkcs12Service.getCertificadoPkcs12(signatario);
		certificadosPkcs12.put(signatario, certificadoPkcs12);
		
		return certificadoPkcs12;
	}
	
	
	/**
	 * Rejects a null key, reporting the CPF, and rejects a key without a certificate.
	 */
	private void validarChave(String cpf, ChaveUsuario chaveUsuario) {
		if (chaveUsuario == null) {
			throw new KMSCompartimentoException("excecao.hub.kms.chave", cpf);
		}
		
		if ((chaveUsuario.getCertificado() == null)) {
			throw new KMSCompartimentoException("excecao.hub.kms.certificado");
		}
	}
}
