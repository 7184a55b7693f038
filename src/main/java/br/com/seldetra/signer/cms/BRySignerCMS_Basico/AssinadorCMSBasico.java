package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.framework.AssinadorFrameworkAbstract;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoComentario;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoContentType;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoMessageDigest;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoNomeArquivo;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoSignatureTimeStampToken;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoSigningTime;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <P>
 * Assinador CMS que gera assinaturas, coassinaturas e contra-assinaturas em duas etapas
 * (inicialização e finalização).
 */
public final class AssinadorCMSBasico extends AssinadorFrameworkAbstract {
	
	/**
	 * <p>
	 * Map com a classe de geração de atributo relacionada a cada OID de atributo.
	 * <p>
	 * Ao fazer o registro da classe correspondente ao gerador de atributo, o OID deve ser
	 * obrigatoriamente convertido em String através do método {@link String#intern}.
	 * <p>
	 * Os atributos também são inseridos em {@link #initialOids}, {@link #signedOids},
	 * {@link #unsignedOids} e {@link #timestampOids} para saber em qual método os mesmos
	 * são criados.
	 */
	private final Map<String, Class<? extends GeracaoAtributo>> attributeClasses;
	
	/** Lista de OIDs dos atributos assinados comuns a todos os blocos, criados ao inicializar a assinatura. */
	private final List<String> initialOids;
	
	/** Lista de OIDs dos atributos assinados criados para cada bloco ao inicializar a assinatura. */
	private final List<String> signedOids;
	
	/** Lista de OIDs dos atributos não assinados criados ao finalizar a assinatura. */
	private final List<String> unsignedOids;
	
	/** Lista de OIDs dos carimbos de tempo criados ao finalizar a assinatura. */
	private final List<String> timestampOids;
	
	/** Quantidade de assinaturas de cada conteúdo na hora da contra-assinatura. */
	private int[] signerCounts;
	
	public AssinadorCMSBasico() {
		this.attributeClasses = new HashMap<String, Class<? extends GeracaoAtributo>>();
		
		this.initialOids = new ArrayList<String>();
		this.signedOids = new ArrayList<String>();
		this.unsignedOids = new ArrayList<String>();
		this.timestampOids = new ArrayList<String>();
		
		registerDefaults();
	}
	
	/**
	 * Cria uma instância do assinador com implementação de cache passada.
	 * 
	 * @param estrategiaCertificado Implementação de cache de certificados.
	 * @param estrategiaLcr Implementação de cache de LCR.
	 */
	private AssinadorCMSBasico(final EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaCertificado,
			final EstrategiaDeCacheAbstract<String, X509LCR> estrategiaLcr) {
		super(estrategiaCertificado, estrategiaLcr);
		
		this.attributeClasses = new HashMap<String, Class<? extends GeracaoAtributo>>();
		
		this.initialOids = new ArrayList<String>();
		this.signedOids = new ArrayList<String>();
		this.unsignedOids = new ArrayList<String>();
		this.timestampOids = new ArrayList<String>();
		
		registerDefaults();
	}
	
	/**
	 * Cria uma instância do assinador para o contexto passado.
	 * 
	 * @param assinador O contexto do assinador.
	 */
	public AssinadorCMSBasico(final ContextoAssinador assinador) {
		super(assinador);
		
		this.attributeClasses = new HashMap<String, Class<? extends GeracaoAtributo>>();
		
		this.initialOids = new ArrayList<String>();
		this.signedOids = new ArrayList<String>();
		this.unsignedOids = new ArrayList<String>();
		this.timestampOids = new ArrayList<String>();
		
		registerDefaults();
	}
	
	/**
	 * Registra a geração de atributos e as políticas padrões.
	 */
	private void registerDefaults() {
		// The provider is registered process-wide, and only when no "BC" provider is present, so
		// repeated instances do not add it again.
		if(Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		// Atributo assinado (initialOids)
		attributeClasses.put(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern(), GeracaoContentType.class);
		// Each OID goes into exactly one of the four lists, and createAttribute decides from that
		// list at which stage and in which group the attribute is created. Moving an OID between
		// lists changes whether it is signed.
		initialOids.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		
		// Atributo assinado (initialOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern(), CommitmentTypeGenerator.class);
		initialOids.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
		
		// Atributo assinado (signedOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern(), SignerAttrGenerator.class);
		signedOids.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());
		
		// Atributo assinado (signedOids)
		attributeClasses.put(CmsAttributeOids.EXTRA_SIGNED_ATTRIBUTE.getId().intern(), ExtraSignedAttributeGenerator.class);
		signedOids.add(CmsAttributeOids.EXTRA_SIGNED_ATTRIBUTE.getId().intern());
		
		// Atributo assinado (initialOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern(), SigPolicyIdGenerator.class);
		initialOids.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());
		
		// Atributo assinado (initialOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern(), SigningCertificateGenerator.class);
		initialOids.add(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern());
		
		// Atributo assinado (initialOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern(), SigningCertificateV2Generator.class);
		initialOids.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		
		// Atributo assinado (initialOids)
		attributeClasses.put(CmsAttributeOids.EXTRA_INITIAL_ATTRIBUTE.getId().intern(), ExtraInitialAttributeGenerator.class);
		initialOids.add(CmsAttributeOids.EXTRA_INITIAL_ATTRIBUTE.getId().intern());
		
		// Atributos assinado (signedOids)
		attributeClasses.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern(), GeracaoMessageDigest.class);
		signedOids.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		
		attributeClasses.put(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern(), GeracaoSigningTime.class);
		signedOids.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		
		attributeClasses.put(CmsAttributeOids.COMMENT.getId().intern(), GeracaoComentario.class);
		signedOids.add(CmsAttributeOids.COMMENT.getId().intern());
		
		attributeClasses.put(CmsAttributeOids.FILE_NAME.getId().intern(), GeracaoNomeArquivo.class);
		signedOids.add(CmsAttributeOids.FILE_NAME.getId().intern());
		
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern(), ContentHintGenerator.class);
		signedOids.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
		
		// Carimbo de tempo (timestampOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern(), GeracaoSignatureTimeStampToken.class);
		
		// Atributos não-assinado (unsignedOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern(), CertificateRefsGenerator.class);
		unsignedOids.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
		
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern(), RevocationRefsGenerator.class);
		unsignedOids.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
		
		// Carimbo de tempo (timestampOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern(), EscTimeStampGenerator.class);
		
		// Atributos não-assinado (unsignedOids)
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern(), CertValuesGenerator.class);
		unsignedOids.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern(), RevocationValuesGenerator.class);
		unsignedOids.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
		
		// Carimbos de tempo (timestampOids)
		attributeClasses.put(CmsAttributeOids.DOCUMENT_DIGEST_STAMP.getId().intern(), DocumentDigestStamp.class);
		
		attributeClasses.put(CmsAttributeOids.SIGNATURE_TIMESTAMP.getId().intern(), SignatureTimestampGenerator.class);
		
		// Atributos não-assinado (unsignedOids)
		attributeClasses.put(CmsAttributeOids.EXTRA_UNSIGNED_ATTRIBUTE.getId().intern(), ExtraUnsignedAttributeGenerator.class);
		unsignedOids.add(CmsAttributeOids.EXTRA_UNSIGNED_ATTRIBUTE.getId().intern());
		attributeClasses.put(CmsAttributeOids.COMPLEMENTARY_UNSIGNED_ATTRIBUTE.getId().intern(), ComplementaryUnsignedAttributeGenerator.class);
		unsignedOids.add(CmsAttributeOids.COMPLEMENTARY_UNSIGNED_ATTRIBUTE.getId().intern());
		attributeClasses.put(CmsAttributeOids.SUPPLEMENTARY_UNSIGNED_ATTRIBUTE.getId().intern(), SupplementaryUnsignedAttributeGenerator.class);
		unsignedOids.add(CmsAttributeOids.SUPPLEMENTARY_UNSIGNED_ATTRIBUTE.getId().intern());
		
		// Atributos de carimbo de tempo (timestampOids)
		timestampOids.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		// The timestamp OIDs are put in attributeClasses above but are listed only here. An OID
		// that is in the map but in none of the four lists is never created.
		timestampOids.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
		timestampOids.add(CmsAttributeOids.DOCUMENT_DIGEST_STAMP.getId().intern());
		timestampOids.add(CmsAttributeOids.SIGNATURE_TIMESTAMP.getId().intern());
		
		// Any exception stops the remaining puts, so a failing policy constructor leaves that
		// profile and every profile registered after it missing, and nothing reports it.
		try {
			politicas.put(Perfil.BASICA, new CmsPolicyBasic(null));
			politicas.put(Perfil.CADEIA, new CmsPolicyChain(null));
			politicas.put(Perfil.CADEIA_LCR, new CmsPolicyChainCrl());
			
			politicas.put(Perfil.CARIMBO, new CmsPolicyTimestamp());
			
			politicas.put(Perfil.COMPLETA, new CompleteProfilePolicy());
			
			politicas.put(Perfil.ETSI_B, new CadesPolicyB(null));
			politicas.put(Perfil.ETSI_T, new CadesPolicyT(null));
			politicas.put(Perfil.ETSI_LT, new CadesPolicyLT());
			politicas.put(Perfil.ETSI_LTA, new CadesPolicyLTA());
		} catch(Exception erro) {
			// Falhas ao registrar as políticas são ignoradas
		}
	}
	
	@Override
	public final List<byte[]> inicializarAssinatura(final ContextoAssinaturaAbstract caa) throws ExcecaoCMS {
		List<byte[]> atributosAssinados = null;
		
		final ContextoAssinaturaCMS cms = validateContext(caa);
		
		// Identifica o tipo de operacao e ativa o metodo correto
		switch(caa.getTipoOperacao()) {
			// Every type other than Coassinatura and Contra_Assinatura is handled as a plain
			// signature.
			case Coassinatura: {
				atributosAssinados = buildCoSignAttributes(cms);
			} break;
			
			case Contra_Assinatura: {
				atributosAssinados = buildCounterSignAttributes(cms);
			} break;
			
			case Assinatura:
			default: {
				atributosAssinados = buildSignedAttributes(cms);
			} break;
		}
		
		return atributosAssinados;
	}
	
	/**
	 * Verifica se o contexto passado é válido.
	 * 
	 * @param caa Contexto da assinatura CMS.
	 * @return O contexto da assinatura CMS.
	 * @throws ExcecaoCMS Caso o contexto seja inválido.
	 */
	private ContextoAssinaturaCMS validateContext(final ContextoAssinaturaAbstract caa) throws ExcecaoCMS {
		// Rejects null and non-CMS contexts before the cast below.
		if(caa == null || !(caa instanceof ContextoAssinaturaCMS)) {
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
		}
		
		// The installation check runs before the certificate and policy checks.
		checkInstallation(caa);
		
		final ContextoAssinaturaCMS cms = (ContextoAssinaturaCMS) caa;
		
		// Valida certificado e política
		try {
			// The certificate is checked before the policy. validarPolitica may set the hash
			// algorithm in the context.
			validarCertificado(cms.getCertificado());
			validarPolitica(cms);
		} catch(ExcecaoSigner excecaoSigner) {
			throw new ExcecaoCMS(excecaoSigner.getChave(), excecaoSigner.getMessage(), excecaoSigner);
		}
		
		// Verifica se a inicialização de CAdES ADRA possui documentos originais
		if(cms.getPoliticaAssinatura().getPadrao() == Padrao.CADES) {
			if(cms.getPoliticaAssinatura().getPerfil() == Perfil.ADRA) {
				// ADRA needs documents to sign. Originals or contents are enough, because contents
				// are copied to originals later.
				if(cms.getQuantidadeDocumentosOriginais() == 0 && cms.getQuantidadeConteudos() == 0) {
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.documento.ausente.adra");
				}
			}
		}
		
		// Verifica a existência de hash ou conteúdo
		if(cms.getQuantidadeConteudos() == 0 && cms.getQuantidadeDeHashes() == 0) {
			// Something to sign is required, either contents or precomputed hashes.
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		}
		
		// Caso seja attached, verifica se possui documento original
		if(cms.isAttached()) {
			if(cms.getQuantidadeConteudos() == 0 && cms.getQuantidadeDocumentosOriginais() == 0) {
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
			}
			
			// In attached mode, supplied hashes must number exactly one per content.
			if(cms.getQuantidadeDeHashes() != 0 && cms.getQuantidadeDeHashes() != cms.getQuantidadeConteudos()) {
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
			}
		}
		
		// Verifica se as informações foram adicionadas
		if(cms.getQuantidadeDeInformacoes() != 0 && cms.getQuantidadeDeInformacoes() != cms.getQuantidadeConteudos() && cms.getQuantidadeDeInformacoes() != cms.getQuantidadeDeHashes()) {
			// Zero means no comments. Otherwise the count must equal the number of contents or the
			// number of hashes. For example, 3 contents, no hashes and 2 comments are rejected.
			throw new ExcecaoCMS("excecao.signer.cms.inicializar.comentarios");
		}
		
		// Verifica se os nomes foram adicionados
		if(cms.getQuantidadeDeNomesDosArquivos() != 0 && cms.getQuantidadeDeNomesDosArquivos() != cms.getQuantidadeConteudos() && cms.getQuantidadeDeNomesDosArquivos() != cms.getQuantidadeDeHashes()) {
			throw new ExcecaoCMS("excecao.signer.cms.inicializar.nomes.arquivos");
		}
		
		return cms;
	}
	
	@Override
	protected final void validarPolitica(final ContextoAssinaturaAbstract caa) throws ExcecaoSigner {
		final PoliticaAssinatura politicaAssinatura = caa.getPoliticaAssinatura();
		
		// Valida o algoritmo
		try {
			super.validarPolitica(caa);
		} catch(ExcecaoSigner excecaoSigner) {
			// Valida o algoritmo pelo tamanho do hash
			if(((ContextoAssinaturaCMS) caa).getQuantidadeDeHashes() > 0) {
				// Fallback for when the base validation fails. If hashes were supplied, the
				// algorithm is taken from the length of the first hash only. For example, a
				// 32-byte hash gives SHA256, which is also stored in the context.
				// buildSignedAttributes later checks the length of every hash.
				final byte[] hash = ((ContextoAssinaturaCMS) caa).getHash(0);

				AlgoritmoHash algoritmoHash = hashAlgorithmBySize(hash);
				validarAlgoritmoPolitica(algoritmoHash, politicaAssinatura);
				
				caa.setAlgoritmoHash(algoritmoHash);
			} else {
				throw excecaoSigner;
			}
		}
	}
	
	/**
	 * Retorna o algoritmo correspondente ao tamanho do hash passado.
	 * 
	 * @param hashBytes O hash.
	 * @return O algoritmo correspondente.
	 */
	private static AlgoritmoHash hashAlgorithmBySize(final byte[] hashBytes) {
		AlgoritmoHash algoritmoHash = null;
		
		if(hashBytes != null) {
			switch(hashBytes.length) {
				case 16: {
					algoritmoHash = AlgoritmoHash.MD5;
				} break;
				
				case 20: {
					algoritmoHash = AlgoritmoHash.SHA1;
				} break;
				
				case 32: {
					algoritmoHash = AlgoritmoHash.SHA256;
				} break;
				
				case 48: {
					algoritmoHash = AlgoritmoHash.SHA384;
				} break;
				
				case 64: {
					algoritmoHash = AlgoritmoHash.SHA512;
				} break;
				
				default: {
					algoritmoHash = null;
				}
			}
		}
		
		return algoritmoHash;
	}
	
	/**
	 * Inicializa assinatura tipo 'Assinatura'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @return Os atributos gerados.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração/recuperação dos atributos durante a inicialização.
	 */
	private List<byte[]> buildSignedAttributes(final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		try {
			// Faz a cópia dos conteúdos para os documentos originais em AdRA caso seja assinatura e não possua os originais
			if(cms.getPoliticaAssinatura().getPadrao() == Padrao.CADES) {
				if(cms.getPerfilPolitica() == Perfil.ADRA) {
					if(cms.getQuantidadeDocumentosOriginais() == 0) {
						// Only a plain signature copies contents to originals. A co-signature also
						// reaches this method through buildCoSignAttributes, and there the
						// contents are existing signatures, not documents.
						if(cms.getTipoOperacao() == TipoOperacao.Assinatura) {
							for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
								cms.addDocumentoOriginal(cms.getConteudo(i));
							}
						}
					}
				}
			}
			
			// Verifica se o hash já fora calculado ou calcula
			int quantidadeBlocos;
			// With no hashes supplied, one hash is computed per content. Otherwise each supplied
			// hash must have the length of the context algorithm. For example, SHA256 with a
			// 20-byte hash is rejected.
			if((quantidadeBlocos = cms.getQuantidadeDeHashes()) == 0) {
				for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
					try {
						final InputStream stream = cms.getConteudo(i).getInputStream();
						cms.addHash(X509Util.calcularHash(cms.getAlgoritmoHash(), stream));
						stream.close();
					} catch(Exception erro) {
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", erro);
					}
				}
				
				quantidadeBlocos = cms.getQuantidadeDeHashes();
			} else {
				for(int i = 0; i < quantidadeBlocos; i++) {
					// Verifica se algoritmo passado é compatível com o tamanho do hash passado
					if(!cms.getAlgoritmoHash().equals(hashAlgorithmBySize(cms.getHash(i)))) {
						throw new ExcecaoCMS("excecao.signer.cms.algoritmo.hash.incompativel");
					}
				}
			}
			
			final List<byte[]> listaAtributos = new ArrayList<byte[]>();
			
			// Recupera os atributos assinados comuns a todos os blocos
			final ASN1EncodableVector atributosNA = collectMandatoryAttributes(cms, true);
			
			// Gera os atributos e armazena no contexto
			for(int i = 0; i < quantidadeBlocos; i++) {
				// Gera os atributos obrigatórios e opcionais
				ASN1EncodableVector atributos = collectAttributes(cms, null, null, i, true);
				
				// Anexa os atributos comuns
				for(int j = 0; j < atributosNA.size(); j++) {
					atributos.add(atributosNA.get(j));
				}
				
				// Fornece o DER-encode aos atributos
				final DERSet dSet = new DERSet(atributos);
				final byte[] atributosAssinado = dSet.getDEREncoded();
				
				// The stored index equals the block index. Finalization pairs
				// getAtributoAssinado(i) with getBlocoDeAssinatura(i).
				cms.addAtributoAssinado(atributosAssinado);
				listaAtributos.add(atributosAssinado);
			}
			
			return listaAtributos;
		} catch(ExcecaoCMS excecaoCMS) {
			// Temporary files are removed on failure before the exception is rethrown.
			cms.apagarArquivos();
			throw excecaoCMS;
		}
	}
	
	/**
	 * Inicializa assinatura tipo 'Coassinatura'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @return Os atributos gerados.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração/recuperação dos atributos durante a inicialização.
	 */
	private List<byte[]> buildCoSignAttributes(final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		try {
			// Recupera os dados da assinatura
			CmsSignatureBuilder cmsAssinatura;
			InputStream stream;
			
			// Gera os atributos
			for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
				// Monta a assinatura e descobre as informações dos signers
				stream = cms.getConteudo(i).getInputStream();
				cmsAssinatura = new CmsSignatureBuilder(stream, false);
				IOUtils.closeQuietly(stream);
				
				// Caso seja ADRA, cancela inicialização
				if(hasAdraPolicy(cmsAssinatura)) {
					cmsAssinatura.clear();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.coassinatura.adra");
				}
				
				// Atribui documento original ao conteúdo, caso seja attached
				if(cms.isAttached() && cms.getDocumentoOriginal(i) == null) {
					if(cmsAssinatura.signedContent == null) {
						cmsAssinatura.clear();
						throw new ExcecaoCMS("excecao.signer.cms.attached.sem.documento");
					}
					
					stream = cmsAssinatura.signedContent.getInputStream();
					cms.addDocumentoOriginal(stream);
					IOUtils.closeQuietly(stream);
				}
				
				// Recupera hash do conteúdo para nova assinatura
				if(cms.getHash(i) != null) {
					cmsAssinatura.clear();
				} else {
					try {
						if(cms.getDocumentoOriginal(i) != null) {
							stream = cms.getDocumentoOriginal(i).getInputStream();
							cms.addHash(X509Util.calcularHash(cms.getAlgoritmoHash(), stream));
							stream.close();
						} else {
							if(cmsAssinatura.signedContent == null) {
								// Detached signature without embedded content: the first signer
								// whose digest algorithm equals the context algorithm and that has
								// a messageDigest supplies the hash.
								for(SignerInfoWrapper signerInfo : cmsAssinatura.signerInfos) {
									// Verifica se o algoritmo de hash válido existe na representação
									if(cms.getAlgoritmoHash().equals(signerInfo.getHashAlgorithm())) {
										final byte[] messageDigest;
										if((messageDigest = signerInfo.getMessageDigest()) != null) {
											cms.addHash(messageDigest);
											break;
										}
									}
								}
							} else {
								stream = cmsAssinatura.signedContent.getInputStream();
								cms.addHash(X509Util.calcularHash(cms.getAlgoritmoHash(), stream));
								stream.close();
							}
						}
					} catch(Exception erro) {
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash", erro);
					}
					
					// No source produced a hash, typically because no existing signer used the
					// context algorithm.
					if(cms.getHash(i) == null) {
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash.incompativel");
					}
					
					cmsAssinatura.clear();
				}
			}
			
			// Hashes now exist, so buildSignedAttributes only checks their lengths and does not
			// recompute them.
			return buildSignedAttributes(cms);
		} catch(ExcecaoCMS excecaoCMS) {
			cms.apagarArquivos();
			throw excecaoCMS;
		}
	}
	
	/**
	 * Verifica se a assinatura contém políticas ADRA.
	 * 
	 * @param cmsAssinatura Assinatura.
	 * @return {@code true} Se algum assinante da assinatura usa a política ADRA.
	 */
	private static boolean hasAdraPolicy(final CmsSignatureBuilder cmsAssinatura) {
		// Any failure to identify a signer's policy, including a signer without one, is skipped
		// and does not count as ADRA.
		for(SignerInfoWrapper signerInfo : cmsAssinatura.signerInfos) {
			try {
				final IdentificadorPolitica identificadorPolitica = IdentificadorPolitica.getIdentificador(signerInfo.getSignaturePolicy().policyId);
				
				if(IdentificadorPolitica.ADRA_CAdES.equals(identificadorPolitica)) {
					return true;
				}
			} catch(Exception erro) {
				// Ignora assinantes cuja política não pode ser identificada
			}
		}
		
		return false;
	}
	
	/**
	 * Inicializa assinatura tipo 'Contra_Assinatura'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @return Os atributos gerados.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração/recuperação dos atributos durante a inicialização.
	 */
	private List<byte[]> buildCounterSignAttributes(final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		try {
			List<byte[]> listaAtributos = new ArrayList<byte[]>();
			
			// Recupera os atributos assinados comuns a todos os blocos
			ASN1EncodableVector atributosNA = collectMandatoryAttributes(cms, true);
			
			// Recupera os dados da assinatura
			CmsSignatureBuilder cmsAssinatura;
			InputStream stream;
			
			// Inicializa armazenamento da quantidade em cada conteúdo
			signerCounts = new int[cms.getQuantidadeConteudos()];
			
			// Guarda os valores de cada conteúdo antes que as listas do contexto sejam substituídas
			final List originaisConteudos = new ArrayList();
			final List informacoesConteudos = new ArrayList();
			final List nomesConteudos = new ArrayList();
			for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
				originaisConteudos.add(cms.isAttached() ? cms.getDocumentoOriginal(i) : null);
				informacoesConteudos.add(cms.getInformacao(i));
				nomesConteudos.add(cms.getNomeDoArquivo(i));
			}
			
			// Gera os atributos
			for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
				// Monta a assinatura e descobre as informações dos signers
				stream = cms.getConteudo(i).getInputStream();
				cmsAssinatura = new CmsSignatureBuilder(stream, false);
				IOUtils.closeQuietly(stream);
				
				// Verifica se as assinaturas (quando possuem sigPolicyId), são iguais ao contexto
				checkPolicyConsistency(cmsAssinatura, cms);
				
				// Caso seja ADRA, cancela inicialização
				if(hasAdraPolicy(cmsAssinatura)) {
					cmsAssinatura.clear();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.adra");
				}
				
				// Guarda a quantidade de signers encontrados
				signerCounts[i] = cmsAssinatura.signerInfos.size();
				
				final List documentosOriginais = new ArrayList();
				final List informacoes = new ArrayList();
				final List nomeArquivos = new ArrayList();
				final List<byte[]> hashes = new ArrayList<byte[]>();
				
				// Recupera informações necessárias para cada assinatura encontrada
				for(SignerInfoWrapper signerInfo : cmsAssinatura.signerInfos) {
					// Agrupa documentos originais para cada signer
					if(cms.isAttached()) {
						if(originaisConteudos.get(i) != null) {
							documentosOriginais.add(originaisConteudos.get(i));
						} else if(cmsAssinatura.signedContent != null) {
							documentosOriginais.add(cmsAssinatura.signedContent);
						} else {
							throw new ExcecaoCMS("excecao.signer.cades.attached.sem.documento");
						}
					}
					
					// Repassa informacoes e nomes dos arquivos
					informacoes.add(informacoesConteudos.get(i));
					nomeArquivos.add(nomesConteudos.get(i));
					
					// Calcula o hash de cada signer
					try {
						// Each countersignature block signs the digest of the existing signer's
						// signature value, not the document. The digest uses the context
						// algorithm.
						hashes.add(X509Util.calcularHash(cms.getAlgoritmoHash(), signerInfo.signerInformation.toASN1Structure().getEncryptedDigest().getOctets()));
					} catch(Exception erro) {
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", erro);
					}
				}
				
				// These setters replace the per-content lists, so index j in collectAttributes
				// refers to signer j of content i. Signed attributes are added to the context and
				// never replaced, so their global index is the sum of earlier signerCounts plus j.
				cms.setHashes(hashes);
				cms.setInformacoes(informacoes);
				cms.setNomesDosArquivos(nomeArquivos);
				cms.setDocumentosOriginais(documentosOriginais);
				
				// Gera os atributos
				int quantidadeBlocos = cms.getQuantidadeDeHashes();
				for(int j = 0; j < quantidadeBlocos; j++) {
					ASN1EncodableVector atributos = collectAttributes(cms, null, null, j, true);
					
					// Anexa os atributos comuns
					for(int k = 0; k < atributosNA.size(); k++) {
						atributos.add(atributosNA.get(k));
					}
					
					// Fornece o DER-encode aos atributos
					DERSet dSet = new DERSet(atributos);
					final byte[] atributosAssinado = dSet.getDEREncoded();
					
					cms.addAtributoAssinado(atributosAssinado);
					listaAtributos.add(atributosAssinado);
				}
			}
			
			return listaAtributos;
		} catch(ExcecaoCMS excecaoCMS) {
			cms.apagarArquivos();
			throw excecaoCMS;
		}
	}
	
	/**
	 * Verifica se o 'id-aa-ets-sigPolicyId' (quando presente), é consistente entre o contexto e a assinatura.
	 * 
	 * @param cmsAssinatura Assinatura sendo processada.
	 * @param cms Contexto de assinatura.
	 * @throws ExcecaoCMS Caso exista alguma inconsistência.
	 */
	private static void checkPolicyConsistency(final CmsSignatureBuilder cmsAssinatura, final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		SignaturePolicyInfo signaturePolicy;
		
		for(SignerInfoWrapper signerInfo : cmsAssinatura.signerInfos) {
			if((signaturePolicy = signerInfo.getSignaturePolicy()) != null) {
				// Verifica o OID
				final String policyId = signaturePolicy.policyId;
				
				// Identifica o perfil da assinatura
				if(!policyId.equals(cms.getPoliticaAssinatura().getOid())) {
					// Caso não seja o mesmo OID, verifica o perfil
					final Perfil perfil = IdentificadorPolitica.getIdentificador(policyId).getPerfil();
					
					if(!perfil.equals(cms.getPerfilPolitica())) {
						throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.politica.pbad.diferente", perfil);
					}
				}
			}
		}
	}
	
	/**
	 * <p>
	 * Gera os atributos de um bloco, opcionais e obrigatórios, de acordo com a política do contexto.
	 * <p>
	 * Na inicialização os atributos são retornados no vetor; na finalização são adicionados ao 'signerInfo'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @param cmsAssinatura Assinatura sendo processada.
	 * @param signerInfo 'signerInfo' sendo processado.
	 * @param indice O índice do bloco.
	 * @param inicial {@code true} para atributos de inicialização, {@code false} para finalização.
	 * @return Os atributos gerados na inicialização.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração dos atributos.
	 */
	private ASN1EncodableVector collectAttributes(final ContextoAssinaturaCMS cms, final CmsSignatureBuilder cmsAssinatura,
			final SignerInfoWrapper signerInfo, final int indice, final boolean inicial) throws ExcecaoCMS {
		final ASN1EncodableVector atributosNA = new ASN1EncodableVector();
		
		Attribute attributeHandler;
		
		if(inicial) {
			// Atributos opcionais
			for(final String oid : cms.getPoliticaAssinatura().getAtributosOpcionais()) {
				if((attributeHandler = createAttribute(cms, cmsAssinatura, signerInfo, indice, inicial, false, oid)) != null) {
					if(inicial) {
						atributosNA.add(attributeHandler);
					} else {
						signerInfo.addAttribute(attributeHandler);
					}
				}
			}
		}
		
		// Adiciona carimbo de tempo obrigatório em ADRA
		if(cms.getPerfilPolitica() == Perfil.ADRA) {
			// The signature timestamp is in timestampOids, so this returns null during
			// initialization and is created only in the final stage.
			if((attributeHandler = createAttribute(cms, cmsAssinatura, signerInfo, indice, inicial, false,
					PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern())) != null) {
				signerInfo.addAttribute(attributeHandler);
			}
		}
		
		// Atributos obrigatórios
		for(final String oid : cms.getPoliticaAssinatura().getAtributosObrigatorios()) {
			if((attributeHandler = createAttribute(cms, cmsAssinatura, signerInfo, indice, inicial, false, oid)) != null) {
				if(inicial) {
					atributosNA.add(attributeHandler);
				} else {
					signerInfo.addAttribute(attributeHandler);
				}
			}
		}
		
		return atributosNA;
	}
	
	/**
	 * <p>
	 * Gera os atributos comuns a todos os blocos de acordo com a política do contexto.
	 * <p>
	 * Na contra-assinatura o 'sigPolicyId' não é gerado.
	 * 
	 * @param cms Contexto de assinatura.
	 * @param inicial {@code true} para atributos de inicialização, {@code false} para finalização.
	 * @return Os atributos gerados.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração dos atributos.
	 */
	private ASN1EncodableVector collectMandatoryAttributes(final ContextoAssinaturaCMS cms, final boolean inicial) throws ExcecaoCMS {
		final ASN1EncodableVector vector = new ASN1EncodableVector();
		
		Attribute attributeHandler;
		
		// Atributos obrigatórios
		for(final String oid : cms.getPoliticaAssinatura().getAtributosObrigatorios()) {
			// Na contra-assinatura não gera o sigPolicyId
			if(!(cms.getTipoOperacao() == TipoOperacao.Contra_Assinatura && oid.equals(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern()))) {
				if((attributeHandler = createAttribute(cms, null, null, 0, inicial, true, oid)) != null) {
					vector.add(attributeHandler);
				}
			}
		}
		
		// Optional attributes are only generated during initialization. The final stage adds only
		// the mandatory unsigned attributes.
		if(inicial) {
			// Atributos opcionais
			for(final String oid : cms.getPoliticaAssinatura().getAtributosOpcionais()) {
				if((attributeHandler = createAttribute(cms, null, null, 0, inicial, true, oid)) != null) {
					vector.add(attributeHandler);
				}
			}
		}
		
		return vector;
	}
	
	/**
	 * <p>
	 * Cria o atributo do OID informado, caso ele pertença à etapa e ao grupo informados.
	 * 
	 * @param cms Contexto de assinatura.
	 * @param cmsAssinatura Assinatura sendo processada.
	 * @param signerInfo 'signerInfo' sendo processado.
	 * @param indice O índice do bloco.
	 * @param inicial {@code true} para atributos de inicialização, {@code false} para finalização.
	 * @param isNA {@code true} para atributos comuns a todos os blocos, {@code false} para atributos de cada bloco.
	 * @param oid OID do atributo.
	 * @return O atributo criado a partir do OID, ou {@code null} se não pertencer à etapa e ao grupo.
	 * @throws ExcecaoCMS Caso ocorra algum erro na classe de geração de atributo.
	 */
	private Attribute createAttribute(final ContextoAssinaturaCMS cms, final CmsSignatureBuilder cmsAssinatura,
			final SignerInfoWrapper signerInfo, final int indice, final boolean inicial, final boolean isNA,
			final String oid) throws ExcecaoCMS {
		boolean isCreated = false;
		
		final Class<? extends GeracaoAtributo> clazz;
		
		// Verifica se existe classe para o OID
		if((clazz = attributeClasses.get(oid)) == null) {
			// This throws for any OID that is not registered, even when the OID does not belong to
			// the current stage. So every OID listed in a policy must be registered in
			// registerDefaults.
			throw new ExcecaoCMS("excecao.signer.cms.criacao.oidNaoIdentificado", oid);
		}
		
		// Identifica o tipo de atributo
		if(inicial) {
			// Stage and group select the list. The initial stage with common attributes uses
			// initialOids and with per-block attributes uses signedOids. The final stage with
			// common attributes uses unsignedOids and with per-block attributes uses
			// timestampOids. An OID outside the chosen list yields null, not an error.
			if(isNA) {
				isCreated = this.initialOids.contains(oid);
			} else {
				isCreated = this.signedOids.contains(oid);
			}
		} else {
			if(isNA) {
				isCreated = this.unsignedOids.contains(oid);
			} else {
				isCreated = this.timestampOids.contains(oid);
			}
		}
		
		// Verifica se foi criado no método atual
		if(isCreated) {
			try {
				// Every generator needs a public constructor of exactly (ContextoAssinaturaCMS,
				// ContextoAssinador, CmsSignatureBuilder, SignerInfoWrapper, int). An ExcecaoCMS
				// thrown inside the constructor arrives wrapped in InvocationTargetException and
				// is wrapped again below. Only one thrown by gerarAtributo passes through
				// unchanged.
				GeracaoAtributo geracaoAtributo = clazz.getConstructor(
						new Class[] {ContextoAssinaturaCMS.class, ContextoAssinador.class, CmsSignatureBuilder.class, SignerInfoWrapper.class, Integer.TYPE}
					).newInstance(new Object[] {cms, contextoAssinador, cmsAssinatura, signerInfo, indice});
				
				return geracaoAtributo.gerarAtributo();
			} catch(ExcecaoCMS excecaoCMS) {
				throw excecaoCMS;
			} catch(Exception erro) {
				throw new ExcecaoCMS(erro);
			}
		} else {
			return null;
		}
	}
	
	@Override
	public final List<InputStream> finalizarAssinatura(final ContextoAssinaturaAbstract caa) throws ExcecaoCMS {
		// The context is validated before any finalizer runs.
		final ContextoAssinaturaCMS cms = validateFinalization(caa);
		
		List<InputStream> assinaturas = null;
		
		// Identifica o tipo de operacao e ativa o metodo correto
		switch(cms.getTipoOperacao()) {
			// Same dispatch as initialization. Unknown types finish as a plain signature.
			case Coassinatura: {
				assinaturas = finalizeCoSignature(cms);
			} break;
			
			case Contra_Assinatura: {
				assinaturas = finalizeCounterSignature(cms);
			} break;
			
			case Assinatura:
			default: {
				assinaturas = buildSignatures(cms);
			} break;
		}
		
		return assinaturas;
	}
	
	/**
	 * Finaliza assinatura tipo 'Assinatura'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @return As assinaturas geradas.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração durante a finalização.
	 */
	private List<InputStream> buildSignatures(final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		try {
			// Faz a cópia dos conteúdos para os documentos originais em AdRA ou LTA caso seja assinatura e não possua os originais
			if(cms.getPoliticaAssinatura().getPadrao() == Padrao.CADES) {
				// ADRA and ETSI_LTA need originals in the final stage, so contents are copied when
				// none were given. This happens only for a plain signature.
				if(cms.getPerfilPolitica() == Perfil.ADRA || cms.getPerfilPolitica() == Perfil.ETSI_LTA) {
					if(cms.getQuantidadeDocumentosOriginais() == 0) {
						if(cms.getTipoOperacao() == TipoOperacao.Assinatura) {
							for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
								cms.addDocumentoOriginal(cms.getConteudo(i));
							}
						}
					}
				}
			}
			
			// Gera assinaturas
			List<InputStream> assinaturas = new ArrayList<InputStream>();
			
			// Recupera atributos não-assinados obrigatórios
			final ASN1EncodableVector atributosNA = collectMandatoryAttributes(cms, false);
			
			// Cria assinatura
			final CmsSignatureBuilder cmsAssinatura = new CmsSignatureBuilder(cms);
			
			// Adiciona certificados, se obrigatórios
			if(cms.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CmsAttributeOids.CERTIFICATES.getId())) {
				// Certificates are embedded only when the policy lists CERTIFICATES among its
				// mandatory unsigned attributes.
				cmsAssinatura.addCertificates(this.contextoAssinador.getCadeia());
			}
			
			// Adiciona revogações, se obrigatórias
			if(cms.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CmsAttributeOids.REVOCATION_DATA.getId())) {
				// CRLs and the OCSP response are embedded together, only when REVOCATION_DATA is
				// mandatory.
				cmsAssinatura.addCrls(this.contextoAssinador.getLCRs());
				cmsAssinatura.addOcspResponse(this.contextoAssinador.getRespostaOCSP());
			}
			
			// Cria signer
			final SignerInfoWrapper signerInfo = new SignerInfoWrapper(cms);
			// Template signer whose common unsigned attributes are shared by every clone below.
			signerInfo.unsignedAttributes = atributosNA;
			
			int quantidadeBlocos = cms.getQuantidadeBlocoDeAssinaturas();
			SignerInfoWrapper signerClone;
			
			// Gera as assinaturas
			for(int i = 0; i < quantidadeBlocos; i++) {
				// A fresh builder per block, so each output holds a single new signer.
				final CmsSignatureBuilder clone = new CmsSignatureBuilder(cmsAssinatura);
				
				// Clona o signer
				signerClone = new SignerInfoWrapper(signerInfo);
				
				// Anexa o conjunto de atributos assinados
				signerClone.setAuthenticatedAttributes(cms.getAtributoAssinado(i));
				
				// Fornece o algoritmo e inicializa o digest
				AlgoritmoHash algoritmoHash = hashFromAttributes(signerClone.authenticatedAttributes);
				// The algorithm comes from the length of this block's messageDigest and is written
				// back into the context, so the generators and initAlgorithms below use it. For
				// example, a 48-byte digest gives SHA384. Each stored attribute set must contain
				// messageDigest.
				cms.setAlgoritmoHash(algoritmoHash);
				
				clone.addDigestAlgorithm(algoritmoHash);
				signerClone.initAlgorithms(cms);
				
				// Insere a assinatura no signer
				final byte[] bloco = cms.getBlocoDeAssinatura(i);
				// The raw signature value produced outside this class for block i.
				signerClone.encryptedDigest = new DEROctetString(bloco);
				
				// Adiciona os carimbos de tempo
				collectAttributes(cms, clone, signerClone, i, false);
				
				// Insere o signer na assinatura
				clone.addSignerInfo(signerClone);
				
				if(cms.isAttached()) {
					// Contents take precedence. The original document is used when the content at
					// i is null.
					if(cms.getConteudo(i) != null) {
						clone.signedContent = cms.getConteudo(i);
					} else {
						clone.signedContent = cms.getDocumentoOriginal(i);
					}
					
					assinaturas.add(clone.generateAttachedSignature(true));
				} else {
					assinaturas.add(clone.generateDetachedSignature());
				}
			}
			
			// Temporary files are removed on success as well.
			cms.apagarArquivos();
			
			return assinaturas;
		} catch(ExcecaoCMS excecaoCMS) {
			cms.apagarArquivos();
			throw excecaoCMS;
		}
	}
	
	/**
	 * Retorna o algoritmo do hash correspondente ao tamanho do atributo 'messageDigest' do conjunto passado.
	 * 
	 * @param signerInformation O conjunto de atributos assinados.
	 * @return O algoritmo correspondente.
	 */
	private static AlgoritmoHash hashFromAttributes(final ASN1Set signerInformation) {
		final AttributeTable attributes = new AttributeTable(signerInformation);
		// Reads the first value of messageDigest. The attribute set must contain it.
		return hashAlgorithmBySize(((DEROctetString) attributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).getAttrValues().getObjectAt(0)).getOctets());
	}
	
	/**
	 * Finaliza assinatura tipo 'Coassinatura'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @return As assinaturas geradas.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração durante a finalização.
	 */
	private List<InputStream> finalizeCoSignature(final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		try {
			List<InputStream> assinaturas = new ArrayList<InputStream>();
			
			// Recupera atributos não-assinados obrigatórios
			final ASN1EncodableVector atributosNA = collectMandatoryAttributes(cms, false);
			
			// Cria assinatura
			final CmsSignatureBuilder cmsAssinatura = new CmsSignatureBuilder(cms);
			
			// Adiciona certificados, se obrigatórios
			if(cms.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CmsAttributeOids.CERTIFICATES.getId())) {
				cmsAssinatura.addCertificates(this.contextoAssinador.getCadeia());
			}
			
			// Adiciona revogações, se obrigatórias
			if(cms.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CmsAttributeOids.REVOCATION_DATA.getId())) {
				cmsAssinatura.addCrls(this.contextoAssinador.getLCRs());
				cmsAssinatura.addOcspResponse(this.contextoAssinador.getRespostaOCSP());
			}
			
			// Cria signer
			final SignerInfoWrapper signerInfo = new SignerInfoWrapper(cms);
			signerInfo.unsignedAttributes = atributosNA;
			
			// Recupera as informações para inclusão nos clones
			CmsSignatureBuilder clone;
			SignerInfoWrapper signerClone;
			InputStream content;
			
			// Driven by the number of signature blocks, and each block also needs a content at the
			// same index.
			int quantidadeBlocos = cms.getQuantidadeBlocoDeAssinaturas();
			
			// Gera e anexa cada assinatura
			for(int i = 0; i < quantidadeBlocos; i++) {
				// Copia os blocos
				clone = new CmsSignatureBuilder(cmsAssinatura);
				
				// Recupera as informações dos signers da assinatura original
				content = cms.getConteudo(i).getInputStream();
				// The new signer is added next to the signers already in content i.
				clone.parseSignedData(content);
				IOUtils.closeQuietly(content);
				
				// Cria o novo signer a partir do modelo
				signerClone = new SignerInfoWrapper(signerInfo);
				signerClone.setAuthenticatedAttributes(cms.getAtributoAssinado(i));
				
				// Recupera o algoritmo do digest e inicializa
				AlgoritmoHash algoritmoHash = hashFromAttributes(signerClone.authenticatedAttributes);
				cms.setAlgoritmoHash(algoritmoHash);
				
				clone.addDigestAlgorithm(algoritmoHash);
				signerClone.initAlgorithms(cms);
				
				// Insere a assinatura no signer
				signerClone.encryptedDigest = new DEROctetString(cms.getBlocoDeAssinatura(i));
				
				// Adiciona os carimbos de tempo
				collectAttributes(cms, clone, signerClone, i, false);
				
				// Insere o signer na assinatura
				clone.addSignerInfo(signerClone);
				
				if(cms.isAttached()) {
					// Embedded content from the parsed signature is kept. The original document is
					// used only when there is none.
					if(clone.signedContent == null) {
						// Atribui o doc original como 'signedContent' da nova assinatura
						clone.signedContent = cms.getDocumentoOriginal(i);
					}

					assinaturas.add(clone.generateAttachedSignature(true));
				} else {
					assinaturas.add(clone.generateDetachedSignature());
				}
			}
			
			cms.apagarArquivos();
			
			return assinaturas;
		} catch(ExcecaoCMS excecaoCMS) {
			cms.apagarArquivos();
			throw excecaoCMS;
		}
	}
	
	/**
	 * Finaliza assinatura tipo 'Contra_Assinatura'.
	 * 
	 * @param cms Contexto de assinatura.
	 * @return As assinaturas geradas.
	 * @throws ExcecaoCMS Caso ocorra algum erro na geração durante a finalização.
	 */
	private List<InputStream> finalizeCounterSignature(final ContextoAssinaturaCMS cms) throws ExcecaoCMS {
		try {
			List<InputStream> assinaturas = new ArrayList<InputStream>();
			
			// Recupera o vetor de atributos não-assinados obrigatórios
			final ASN1EncodableVector atributosNA = collectMandatoryAttributes(cms, false);
			
			// Cria assinatura
			final CmsSignatureBuilder cmsAssinatura = new CmsSignatureBuilder(cms);
			
			// Adiciona certificados, se obrigatórios
			if(cms.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CmsAttributeOids.CERTIFICATES.getId())) {
				cmsAssinatura.addCertificates(this.contextoAssinador.getCadeia());
			}
			
			// Adiciona revogações, se obrigatórias
			if(cms.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CmsAttributeOids.REVOCATION_DATA.getId())) {
				cmsAssinatura.addCrls(this.contextoAssinador.getLCRs());
				cmsAssinatura.addOcspResponse(this.contextoAssinador.getRespostaOCSP());
			}
			
			// Cria signer
			final SignerInfoWrapper signerInfo = new SignerInfoWrapper(cms);
			signerInfo.unsignedAttributes = atributosNA;
			
			// Controla o ponteiro dos atributos
			int pointer = 0;
			
			// Recupera as informações para inclusão nos clones
			CmsSignatureBuilder clone;
			SignerInfoWrapper signerClone;
			InputStream content;
			
			// Gera e anexa cada assinatura
			for(int i = 0; i < cms.getQuantidadeConteudos(); i++) {
				// Copia os blocos
				clone = new CmsSignatureBuilder(cmsAssinatura);
				
				// Recupera as informações dos signers da assinatura original
				content = cms.getConteudo(i).getInputStream();
				clone.parseSignedData(content);
				IOUtils.closeQuietly(content);
				
				for(int j = 0; j < clone.signerInfos.size(); j++) {
					// Cria o contra-assinante a partir do modelo
					signerClone = new SignerInfoWrapper(signerInfo);
					// Block index across all contents, in the order initialization produced them.
					// With 2 signers in content 0 and 3 in content 1, blocks 0-1 countersign
					// content 0 and blocks 2-4 countersign content 1. Any change to the loop order
					// here or in buildCounterSignAttributes breaks the pairing of signed
					// attributes and signature blocks.
					signerClone.setAuthenticatedAttributes(cms.getAtributoAssinado(pointer));
					
					// Recupera o algoritmo do digest e inicializa
					AlgoritmoHash algoritmoHash = hashFromAttributes(signerClone.authenticatedAttributes);
					cms.setAlgoritmoHash(algoritmoHash);
					
					clone.addDigestAlgorithm(algoritmoHash);
					signerClone.initAlgorithms(cms);
					
					// Insere a assinatura no signer
					signerClone.encryptedDigest = new DEROctetString(cms.getBlocoDeAssinatura(pointer));
					
					// Adiciona os carimbos de tempo
					collectAttributes(cms, clone, signerClone, pointer, false);
					
					// Insere o contra-assinante no signer original
					clone.signerInfos.get(j).counterSigners.add(signerClone);
					// The pointer advances once per countersigner, matching the blocks created at
					// initialization.
					pointer++;
				}
				
				if(cms.isAttached()) {
					if(clone.signedContent == null) {
						// Atribui o doc original como 'signedContent' da nova assinatura
						clone.signedContent = cms.getDocumentoOriginal(i);
					}
					
					assinaturas.add(clone.generateAttachedSignature(true));
				} else {
					assinaturas.add(clone.generateDetachedSignature());
				}
			}
			
			cms.apagarArquivos();
			
			return assinaturas;
		} catch(ExcecaoCMS excecaoCMS) {
			cms.apagarArquivos();
			throw excecaoCMS;
		}
	}
	
	/**
	 * Verifica se o contexto passado é válido.
	 * 
	 * @param caa Contexto da assinatura CMS.
	 * @return O contexto da assinatura CMS.
	 * @throws ExcecaoCMS Caso o contexto seja inválido.
	 */
	private ContextoAssinaturaCMS validateFinalization(final ContextoAssinaturaAbstract caa) throws ExcecaoCMS {
		if(caa == null || !(caa instanceof ContextoAssinaturaCMS)) {
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
		} else {
			checkInstallation(caa);
			
			ContextoAssinaturaCMS cms = (ContextoAssinaturaCMS) caa;
			
			// Valida o certificado
			try {
				validarCertificado(cms.getCertificado());
			} catch(ExcecaoSigner excecaoSigner) {
				throw new ExcecaoCMS(excecaoSigner.getChave(), excecaoSigner.getMessage(), excecaoSigner);
			}
			
			// Verifica se o algoritmo de hash está presente
			if(cms.getAlgoritmoHash() == null) {
				throw new ExcecaoCMS("excecao.signer.cms.finalizar.algoritmo.ausente");
			}
			
			// Valida a politica
			try {
				validarPolitica(cms);
			} catch(ExcecaoSigner excecaoSigner) {
				throw new ExcecaoCMS(excecaoSigner.getChave(), excecaoSigner.getMessage(), excecaoSigner);
			}
			
			if(cms.getPoliticaAssinatura() == null) {
				throw new ExcecaoCMS("excecao.signer.cades.finalizar.politica.ausente");
			}
			
			// Verifica se a assinatura em crua está presente
			if(cms.getQuantidadeBlocoDeAssinaturas() == 0) {
				// Finalization needs at least one raw signature block.
				throw new ExcecaoCMS("excecao.signer.cms.finalizar.assinaturas.ausentes");
			}
			
			// Verifica se veio documento original em Attached - Assinatura
			if(cms.isAttached()) {
				if(cms.getTipoOperacao() == TipoOperacao.Assinatura) {
					if(cms.getQuantidadeConteudos() == 0 && cms.getQuantidadeDocumentosOriginais() == 0) {
						throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
					}
				}
			}
			
			// Valida conteúdo em caso de Coassinatura ou Contra_Assinatura
			if(cms.getTipoOperacao() == TipoOperacao.Coassinatura || cms.getTipoOperacao() == TipoOperacao.Contra_Assinatura) {
				// Co-signing and countersigning need the existing signatures as contents.
				if(cms.getQuantidadeConteudos() == 0) {
					throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
				}
			}
			
			// Valida LCR e cadeia
			try {
				// Chain and CRL retrieval runs last, after the cheaper checks have passed.
				getCadeiaLCR(cms);
			} catch(ExcecaoSigner excecaoSigner) {
				throw new ExcecaoCMS(excecaoSigner.getChave(), excecaoSigner.getMessage(), excecaoSigner);
			}
			
			return cms;
		}
	}
	
	/**
	 * Verifica as possíveis inconsistências na instalação do signer CMS.
	 * 
	 * @param caa Contexto de assinatura.
	 * @throws ExcecaoCMS Caso a instalação não seja a correta.
	 */
	private static void checkInstallation(final ContextoAssinaturaAbstract caa) throws ExcecaoCMS {
		// Dispensa a verificação quando a política não é CAdES e o perfil é básico
		boolean verifica = caa.getPoliticaAssinatura() != null && caa.getPoliticaAssinatura().getPadrao() == Padrao.CADES ? false : caa.getPerfilPolitica().isBasica();
		
		// verifica is false for any CAdES policy, so the check always runs there. With no policy,
		// or a non-CAdES one, it runs unless the profile is basic. The check only confirms that
		// SigPolicyIdGenerator exposes the generator constructor createAttribute needs.
		if(!verifica) {
			try {
				SigPolicyIdGenerator.class.getConstructor(
						new Class[] {ContextoAssinaturaCMS.class, ContextoAssinador.class, CmsSignatureBuilder.class, SignerInfoWrapper.class, Integer.TYPE}
					);
			} catch(NoSuchMethodException erro) {
				throw new ExcecaoCMS("excecao.signer.cms.instalacao.invalida");
			}
		}
	}
	
}
