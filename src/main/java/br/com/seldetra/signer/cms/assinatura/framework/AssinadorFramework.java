/*
 * Builds CMS and CAdES signatures in two phases around an external signing step.
 * inicializarAssinatura validates a ContextoAssinaturaCMS, computes the content hashes and returns
 * one DER-encoded set of signed attributes per block, also storing each set in the context.
 * finalizarAssinatura later reads those sets back with the signature values produced outside and
 * assembles the final signature streams. Both phases dispatch on the operation type to a plain
 * signature, a co-signature (a new signer beside existing ones) or a counter-signature (a signer
 * over each existing signer's signature value). Attributes come from generator classes looked up
 * by OID, built by reflection and gated by four OID lists. The context carries the hashes,
 * attribute blocks, originals and temporary files from one phase to the next.
 */
package br.com.seldetra.signer.cms.assinatura.framework;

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
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoArchiveTimeStampTokenV2;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoArchiveTimeStampTokenV3;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoCertValues;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoCertificateRefs;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoCommitmentType;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoContentHints;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoESCTimeStampToken;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoPBADLPAArtifact;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoPBADLPASignature;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoPBADPolicyArtifact;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoRevocationRefs;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoRevocationValues;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoSignaturePolicyId;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoSignerAttribute;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoSignerAttributeV2;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoSigningCertificate;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoSigningCertificateETSI;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoSigningCertificateV2;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBB;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBLT;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBLTA;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBT;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignaturePolicy;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoComentario;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoContentType;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoMessageDigest;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoNomeArquivo;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoSignatureTimeStampToken;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoSigningTime;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSBasica;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCadeia;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCadeiaLCR;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCarimbo;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCompleta;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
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
 * Relies on the inherited politicas map, contextoAssinador, validarCertificado and getCadeiaLCR.
 * Besides the registration tables, an instance keeps signersPerContent, which each
 * counter-signature initialization overwrites.
 */
public class AssinadorFramework extends AssinadorFrameworkAbstract {

	/**
	 * Maps an attribute OID string to the generator class that builds it. createAttribute rejects
	 * any OID without an entry, so a policy that lists an unregistered OID fails with
	 * criacao.oidNaoIdentificado. Each registered class is instantiated through the public
	 * five-argument constructor that createAttribute requests.
	 */
	private final Map<String, Class<? extends GeracaoAtributo>> attributeGenerators = new HashMap<String, Class<? extends GeracaoAtributo>>();

	/**
	 * These four lists decide in createAttribute whether a registered generator runs in a given
	 * pass. The signed pass with the timestamp flag set uses the required list, and the signed
	 * pass without it uses the optional list. The unsigned pass with the flag set uses the
	 * unsigned list, and the unsigned pass without it uses the timestamp list. An OID missing from
	 * its pass's list yields no attribute and no error.
	 */
	private final List<String> requiredSignedAttributes = new ArrayList<String>();
	private final List<String> optionalSignedAttributes = new ArrayList<String>();
	private final List<String> unsignedAttributes = new ArrayList<String>();
	private final List<String> timestampAttributes = new ArrayList<String>();
	
	/**
	 * Number of existing signers found in each content during counter-signature initialization,
	 * indexed like the contents; for example, contents with 2 and 3 signers give {2, 3} and five
	 * attribute blocks.
	 */
	private int[] signersPerContent;
	
	//*****************************************************************************
	// CONSTRUTORES
	//*****************************************************************************

	public AssinadorFramework(){
		// Each constructor ends with this call, so every instance has the Bouncy Castle provider
		// registered and the full generator and profile tables filled.
		registerDefaults();
	}

	public AssinadorFramework(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificado, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR){
		super(cacheCertificado, cacheLCR);
		registerDefaults();
	}
	
	public AssinadorFramework(ContextoAssinador contextoAssinador) {
		super(contextoAssinador);
		registerDefaults();
	}

	/**
	 * Security is JVM-wide, so the provider is added only when no provider with that name is
	 * installed yet; the generator map keys are the OID strings that policies list.
	 */
	private void registerDefaults () {
		// provider
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		// generators
		attributeGenerators.put(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern(), GeracaoContentType.class);
		
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern(), GeracaoCommitmentType.class);

		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern(), GeracaoSignerAttribute.class);
		
		attributeGenerators.put(CadesOids.signerAttributeV2Oid.getId().intern(), GeracaoSignerAttributeV2.class);

		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern(), GeracaoSignaturePolicyId.class);
		
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern(), GeracaoSigningCertificate.class);
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern(), GeracaoSigningCertificateV2.class);

		attributeGenerators.put(CadesOids.signingCertificateEtsiOid.getId().intern(), GeracaoSigningCertificateETSI.class);

		attributeGenerators.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern(), GeracaoMessageDigest.class);

		attributeGenerators.put(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern(), GeracaoSigningTime.class);
		
		attributeGenerators.put(CadesOids.comentarioOid.getId().intern(), GeracaoComentario.class);

		attributeGenerators.put(CadesOids.nomeArquivoOid.getId().intern(), GeracaoNomeArquivo.class);
		
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern(), GeracaoContentHints.class);

		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern(), GeracaoSignatureTimeStampToken.class);

		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern(), GeracaoCertificateRefs.class);

		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern(), GeracaoRevocationRefs.class);
		
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern(), GeracaoESCTimeStampToken.class);
		
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern(), GeracaoCertValues.class);
		
		attributeGenerators.put(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern(), GeracaoRevocationValues.class);

		attributeGenerators.put(CadesOids.archiveTimeStampV2Oid.getId().intern(), GeracaoArchiveTimeStampTokenV2.class);
		
		attributeGenerators.put(CadesOids.archiveTimeStampV3Oid.getId().intern(), GeracaoArchiveTimeStampTokenV3.class);
		
		attributeGenerators.put(CadesOids.pbadLpaArtifactOid.getId().intern(), GeracaoPBADLPAArtifact.class);
		
		attributeGenerators.put(CadesOids.pbadLpaSignatureOid.getId().intern(), GeracaoPBADLPASignature.class);

		attributeGenerators.put(CadesOids.pbadPolicyArtifactOid.getId().intern(), GeracaoPBADPolicyArtifact.class);

		// required signed attributes
		requiredSignedAttributes.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		requiredSignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
		requiredSignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());
		requiredSignedAttributes.add(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern());
		requiredSignedAttributes.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		requiredSignedAttributes.add(CadesOids.signingCertificateEtsiOid.getId().intern());
		
		// optional signed attributes
		optionalSignedAttributes.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		optionalSignedAttributes.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		optionalSignedAttributes.add(CadesOids.comentarioOid.getId().intern());
		optionalSignedAttributes.add(CadesOids.nomeArquivoOid.getId().intern());
		optionalSignedAttributes.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
		optionalSignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());
		optionalSignedAttributes.add(CadesOids.signerAttributeV2Oid.getId().intern());
		
		// unsigned attributes
		unsignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		unsignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
		unsignedAttributes.add(CadesOids.pbadLpaArtifactOid.getId().intern());
		unsignedAttributes.add(CadesOids.pbadLpaSignatureOid.getId().intern());
		unsignedAttributes.add(CadesOids.pbadPolicyArtifactOid.getId().intern());
		unsignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
		unsignedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
		
		// timestamp attributes
		timestampAttributes.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		timestampAttributes.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
		timestampAttributes.add(CadesOids.archiveTimeStampV2Oid.getId().intern());
		timestampAttributes.add(CadesOids.archiveTimeStampV3Oid.getId().intern());

		// Registers one policy object per profile in the inherited map. The puts run in order, so
		// if one constructor throws, the exception is swallowed and that profile and every later
		// one in this block stay unregistered.
		try {
			politicas.put(Perfil.BASICA, new PoliticaAssinaturaCMSBasica(null));
			politicas.put(Perfil.CADEIA, new PoliticaAssinaturaCMSCadeia(null));
			politicas.put(Perfil.CADEIA_LCR, new PoliticaAssinaturaCMSCadeiaLCR());

			politicas.put(Perfil.CARIMBO, new PoliticaAssinaturaCMSCarimbo());
			politicas.put(Perfil.COMPLETA, new PoliticaAssinaturaCMSCompleta());

			politicas.put(Perfil.ETSI_B, new PoliticaAssinaturaCAdESBB(null));
			politicas.put(Perfil.ETSI_T, new PoliticaAssinaturaCAdESBT(null));
			politicas.put(Perfil.ETSI_LT, new PoliticaAssinaturaCAdESBLT());
			politicas.put(Perfil.ETSI_LTA, new PoliticaAssinaturaCAdESBLTA());
		} catch (Exception excecoes) {
		}
	}
	
	//*****************************************************************************
    // MÉTODOS DE ASSINATURA
    //*****************************************************************************
	
	public List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contextoAssinaturaAbstract) throws ExcecaoCMS {
		// Validation runs first, so each builder below can assume a CMS context with a checked
		// certificate, an accepted policy and consistent counts. Any operation other than
		// co-signature or counter-signature, including a plain signature, takes the
		// signed-attribute path.
		ContextoAssinaturaCMS contexto = validateContext(contextoAssinaturaAbstract);
		switch (contextoAssinaturaAbstract.getTipoOperacao()) {
			case Coassinatura:
				return buildCoSignatureAttributes(contexto);
			case Contra_Assinatura:
				return buildCounterSignatureAttributes(contexto);
			default:
				return buildSignedAttributes(contexto);
		}
	}
	
	//*****************************************************************************
	// INICIALIZAÇÃO DA ASSINATURA
	//*****************************************************************************
	
	private ContextoAssinaturaCMS validateContext(ContextoAssinaturaAbstract contextoAssinaturaAbstract) throws ExcecaoCMS {
		// A null or non-CMS context skips every check and ends in contexto.invalido. Signer
		// exceptions from the certificate and policy checks are rethrown as ExcecaoCMS with the
		// same key and message.
		if(contextoAssinaturaAbstract != null && contextoAssinaturaAbstract instanceof ContextoAssinaturaCMS) {
			checkInstallation(contextoAssinaturaAbstract);
			ContextoAssinaturaCMS contexto = (ContextoAssinaturaCMS) contextoAssinaturaAbstract;

			try {
				validarCertificado(contexto.getCertificado());
				validarPolitica(contexto);
			} catch (ExcecaoSigner excecao) {
				throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
			}

			// An ADRA CAdES signature needs the document itself, not only hashes, because
			// buildSignedAttributes copies the contents into the originals for this profile.
			if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES && contexto.getPoliticaAssinatura().getPerfil() == Perfil.ADRA &&
					contexto.getQuantidadeDocumentosOriginais() == 0 && contexto.getQuantidadeConteudos() == 0)
				throw new ExcecaoCMS("excecao.signer.cades.inicializar.documento.ausente.adra");

			// Either contents or precomputed hashes must be present; with hashes only, the
			// attributes are built over those digests.
			if(contexto.getQuantidadeConteudos() == 0 && contexto.getQuantidadeDeHashes() == 0)
				throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");

			// Attached output must embed the document, so it needs contents or originals, and any
			// precomputed hashes must pair one-to-one with the contents.
			if(contexto.isAttached()) {
				if(contexto.getQuantidadeConteudos() == 0 && contexto.getQuantidadeDocumentosOriginais() == 0) 
					throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");

				if(contexto.getQuantidadeDeHashes() != 0 && contexto.getQuantidadeDeHashes() != contexto.getQuantidadeConteudos())
					throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
			}

			// Comments are optional, but when given their count must equal either the content
			// count or the hash count; 3 contents, no hashes and 2 comments throws, while 3
			// comments passes.
			if(contexto.getQuantidadeDeInformacoes() != 0 && contexto.getQuantidadeDeInformacoes() != contexto.getQuantidadeConteudos() && contexto.getQuantidadeDeInformacoes() != contexto.getQuantidadeDeHashes())
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.comentarios");

			// File names follow the same counting rule as comments.
			if(contexto.getQuantidadeDeNomesDosArquivos() != 0 && contexto.getQuantidadeDeNomesDosArquivos() != contexto.getQuantidadeConteudos() && contexto.getQuantidadeDeNomesDosArquivos() != contexto.getQuantidadeDeHashes())
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.nomes.arquivos");

			return contexto;
		}
		throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
	}
	
	/**
	 * When the inherited policy check fails, the failure is recovered only if the caller supplied
	 * hashes; otherwise the original exception is rethrown.
	 */
	@Override
	protected void validarPolitica(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		PoliticaAssinatura politica = contexto.getPoliticaAssinatura();
		try{
			super.validarPolitica(contexto);
		}catch(ExcecaoSigner e){
			// The algorithm is inferred from the length of the first hash, checked against the
			// policy and stored in the context, so later hash checks compare against it.
			if(((ContextoAssinaturaCMS)contexto).getQuantidadeDeHashes()>0){
				AlgoritmoHash algoritmoHash = hashAlgorithmFromDigest(((ContextoAssinaturaCMS)contexto).getHash(0));
				validarAlgoritmoPolitica(algoritmoHash, politica);
				contexto.setAlgoritmoHash(algoritmoHash);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Identifies the algorithm only by digest length in bytes: 16 is MD5, 20 SHA-1, 32 SHA-256, 48
	 * SHA-384 and 64 SHA-512. Any other length, such as 28, or a null digest returns null, which
	 * callers comparing with equals treat as a mismatch.
	 */
	private static AlgoritmoHash hashAlgorithmFromDigest(byte[] digest) {
		if(digest != null) {
			switch(digest.length) {
	        	case 16:
	        		return AlgoritmoHash.MD5;
	        	case 20:
	        		return AlgoritmoHash.SHA1;
	        	case 32:
	        		return AlgoritmoHash.SHA256;
	        	case 48:
	        		return AlgoritmoHash.SHA384;
	        	case 64:
	        		return AlgoritmoHash.SHA512;
	        	default:
	        		break;
	        }
		}
        return null;
	}

	/**
	 * Produces the bytes the caller must sign: one DER SET of signed attributes per hash. Each set
	 * is also added to the context, so finalization can read block i back with
	 * getAtributoAssinado(i). Co-signature initialization calls this after it has filled the
	 * hashes.
	 */
	private List<byte[]> buildSignedAttributes(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			// For a new ADRA CAdES signature with no originals, each content becomes an original,
			// in the same order.
			if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES && contexto.getPerfilPolitica() == Perfil.ADRA && 
					contexto.getQuantidadeDocumentosOriginais() == 0 && contexto.getTipoOperacao() == TipoOperacao.Assinatura) {
				for(int i=0;i<contexto.getQuantidadeConteudos();i++) {
					contexto.addDocumentoOriginal(contexto.getConteudo(i));
				}
			}

			int quantidadeBlocos;

			// With no precomputed hashes, each content is streamed through the context's algorithm
			// and its digest appended, so hash i belongs to content i and the block count equals
			// the content count.
			if((quantidadeBlocos = contexto.getQuantidadeDeHashes()) == 0) {
				for(int i=0;i<contexto.getQuantidadeConteudos();i++) {
					try {
						InputStream conteudo = contexto.getConteudo(i).getInputStream();
						contexto.addHash(X509Util.calcularHash(contexto.getAlgoritmoHash(), conteudo));
						conteudo.close();
					} catch (Exception excecoes) {
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", excecoes);
					}
				}
				quantidadeBlocos = contexto.getQuantidadeDeHashes();
			} else {
				// Precomputed hashes must all match the context algorithm by length; a 20-byte
				// hash under SHA-256 throws algoritmo.hash.incompativel.
				for(int i=0;i<quantidadeBlocos;i++) {
					if(!contexto.getAlgoritmoHash().equals(hashAlgorithmFromDigest(contexto.getHash(i))))
						throw new ExcecaoCMS("excecao.signer.cms.algoritmo.hash.incompativel");
				}
			}
			
			List<byte[]> lista = new ArrayList<byte[]>();
			
			// Attributes shared by every block are generated once, with index 0, and appended to
			// each block's own per-index attributes.
			ASN1EncodableVector atributosObrigatoriosAssinados = collectMandatoryAttributes(contexto, true);
		
			for(int i=0;i<quantidadeBlocos;i++) {
				ASN1EncodableVector atributos = collectAttributes(contexto, null, null, i, true);
				for(int j=0;j<atributosObrigatoriosAssinados.size();j++)
					atributos.add(atributosObrigatoriosAssinados.get(j));
				// DER encoding orders the elements of a SET, so the order in which shared and
				// per-block attributes were added does not change these bytes.
				byte[] dados = new DERSet(atributos).getEncoded("DER");
				contexto.addAtributoAssinado(dados);
				lista.add(dados);
			}

			return lista;
		} catch (ExcecaoCMS e) {
			contexto.apagarArquivos();
			throw e;
		} catch (IOException e) {
			contexto.apagarArquivos();
			throw new ExcecaoCMS (e);
		}
	}
	
	/**
	 * Each content is an existing CMS signature. For each one, the method refuses ADRA signers,
	 * recovers the original document for attached output and fills hash i. It then hands over to
	 * buildSignedAttributes, which finds the hashes present and only checks their lengths.
	 */
	private List<byte[]> buildCoSignatureAttributes(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
				InputStream conteudo = contexto.getConteudo(i).getInputStream();
				// The stream is closed right after parsing; the builder is used afterwards,
				// including its contentFile.
				CmsSignatureBuilder builder = new CmsSignatureBuilder(conteudo, false);
				IOUtils.closeQuietly(conteudo);

				if(contemADRA(builder)){
					builder.release();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.coassinatura.adra");
				}

				// Attached co-signatures need the signed document. When the caller gave no
				// original for this index, the content embedded in the existing CMS is copied into
				// the context; a CMS with no embedded content is rejected.
				if(contexto.isAttached() && contexto.getDocumentoOriginal(i) == null) {

					if(builder.contentFile == null) {
						builder.release();
						throw new ExcecaoCMS("excecao.signer.cms.attached.sem.documento");
					}
					InputStream documentoOriginal = builder.contentFile.getInputStream();
					contexto.addDocumentoOriginal(documentoOriginal);
					IOUtils.closeQuietly(documentoOriginal);
				}
				
				// A hash the caller already supplied for this index takes precedence, and the
				// builder is simply released.
				if(contexto.getHash(i) != null)
					builder.release();
				else {
					// Hash sources are tried in this order: the original document, then, for a CMS
					// with no embedded content, the messageDigest of the first existing signer
					// using the same algorithm, then the embedded content. If no signer matches,
					// nothing is added.
					try {
						if(contexto.getDocumentoOriginal(i) != null) {
							InputStream documentoOriginal = contexto.getDocumentoOriginal(i).getInputStream();
							try {
								contexto.addHash(X509Util.calcularHash(contexto.getAlgoritmoHash(), documentoOriginal));
							} finally {
								documentoOriginal.close();
							}
						} else if (builder.contentFile == null) {
							for(SignerInfoWrapper caInfo:builder.signers) {
								if(contexto.getAlgoritmoHash().equals(caInfo.getHashAlgorithm())) {
									byte[] digest = caInfo.getMessageDigest();
									if(digest != null) {
										contexto.addHash(digest);
										break;
									}
								}
							}
						} else {
							InputStream documentoOriginal = builder.contentFile.getInputStream();
							try {
								contexto.addHash(X509Util.calcularHash(contexto.getAlgoritmoHash(), documentoOriginal));
							} finally {
								documentoOriginal.close();
							}
						}
					} catch (Exception e) {
						builder.release();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash", e);
					}
					// Reached when no signer offered a digest for the context algorithm; every
					// exit path releases the builder before leaving.
					if(contexto.getHash(i) == null) {
						builder.release();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash.incompativel");
					}
					builder.release();
				}
			}

			return buildSignedAttributes(contexto);
		} catch (ExcecaoCMS e) {
			contexto.apagarArquivos();
			throw e;
		}
	}

	/**
	 * Returns true as soon as any existing signer's policy identifier maps to ADRA_CAdES. A signer
	 * whose policy cannot be read or mapped throws inside the loop; that exception is ignored and
	 * the search goes on with the next signer.
	 */
	protected boolean contemADRA(CmsSignatureBuilder builder) {
		for(SignerInfoWrapper signerInfoWrapper:builder.signers) {
			try {
				IdentificadorPolitica idPolitica = 
                        IdentificadorPolitica.getIdentificador(signerInfoWrapper.getSignaturePolicy().sigPolicyId);
				
				if(IdentificadorPolitica.ADRA_CAdES.equals(idPolitica))
					return true;
			} catch (Exception e) {}
		}

		return false;
	}

	/**
	 * A counter-signature signs each existing signer's signature value, so one attribute block is
	 * built per existing signer across all contents, in content order and then signer order.
	 * finalizeCounterSignatures walks these blocks with one running index in the same order.
	 */
	private List<byte[]> buildCounterSignatureAttributes(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			List<byte[]> lista = new ArrayList<byte[]>();

			ASN1EncodableVector atributosObrigatoriosAssinados = collectMandatoryAttributes(contexto, true);
			
			// One count per content, recorded before each content's signers are processed.
			signersPerContent = new int[contexto.getQuantidadeConteudos()];
			// Keeps each content's values before the context lists are replaced below.
			List originaisConteudos = new ArrayList();
			List<String> comentariosConteudos = new ArrayList<String>();
			List<String> nomesConteudos = new ArrayList<String>();
			for(int i=0;i<contexto.getQuantidadeConteudos();i++) {
				originaisConteudos.add(contexto.getDocumentoOriginal(i));
				comentariosConteudos.add(contexto.getInformacao(i));
				nomesConteudos.add(contexto.getNomeDoArquivo(i));
			}
			for(int i=0;i<contexto.getQuantidadeConteudos();i++) {
				InputStream conteudo = contexto.getConteudo(i).getInputStream();
				CmsSignatureBuilder builder = new CmsSignatureBuilder(conteudo, false);
				IOUtils.closeQuietly(conteudo);

				try {
					// Every existing signer with a policy must use either the context's policy OID
					// or a policy of the same profile.
					checkPolicyProfiles(builder, contexto);
				} catch (ExcecaoCMS e) {
					builder.release();
					throw e;
				}

				if(contemADRA(builder)){
					builder.release();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.adra");
				}

				// Per-signer lists are built so that index j in the context lines up with signer
				// j: each signer gets this content's original (when attached), comment and file
				// name.
				signersPerContent[i] = builder.signers.size();
				List conteudos = new ArrayList();
				List<String> comentarios = new ArrayList<String>();
				List<String> nomeDosArquivos = new ArrayList<String>();
				List<byte[]> hashes = new ArrayList<byte[]>();
				for(SignerInfoWrapper signerInfo:builder.signers) {
					if(contexto.isAttached()) {
						if(originaisConteudos.get(i) != null)
							conteudos.add(originaisConteudos.get(i));
						else {
							if(builder.contentFile == null) {
								builder.release();
								throw new ExcecaoCMS("excecao.signer.cades.attached.sem.documento");
							}
							conteudos.add(builder.contentFile);
						}
					}
					
					comentarios.add(comentariosConteudos.get(i));
					
					nomeDosArquivos.add(nomesConteudos.get(i));
					
					try {
						// The hash fed to the messageDigest generator is the digest of the
						// existing signer's signature value (its encryptedDigest octets), not of
						// the document.
						hashes.add(X509Util.calcularHash(contexto.getAlgoritmoHash(), signerInfo.signerInformation.toASN1Structure().getEncryptedDigest().getOctets()));
					} catch (Exception e) {
						builder.release();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", e);
					}
				}
				// The embedded content, when taken above as the original document, stays open.
				if(!conteudos.contains(builder.contentFile))
					builder.release();

				// The context lists are replaced for each content, so collectAttributes indexes
				// this content's signers from 0, while each block is still added to the context
				// and to the returned list. For example, with 2 and 3 signers, content 0 yields
				// blocks 0 and 1 with j 0 to 1, and content 1 yields blocks 2 to 4 with j 0 to 2.
				contexto.setHashes(hashes);
				contexto.setInformacoes(comentarios);
				contexto.setNomesDosArquivos(nomeDosArquivos);
				contexto.setDocumentosOriginais(conteudos);
			
				int quantidadeBlocos = contexto.getQuantidadeDeHashes();
				for(int j=0;j<quantidadeBlocos;j++) {
					ASN1EncodableVector atributos = collectAttributes(contexto, null, null, j, true);
					for(int k=0;k<atributosObrigatoriosAssinados.size();k++)
						atributos.add(atributosObrigatoriosAssinados.get(k));
					byte[] dados = new DERSet(atributos).getEncoded("DER"); 
					contexto.addAtributoAssinado(dados);
					lista.add(dados);
				}
			}
			
			return lista;
		} catch (ExcecaoCMS e) {
			contexto.apagarArquivos();
			throw e;
		} catch (IOException e) {
			contexto.apagarArquivos();
			throw new ExcecaoCMS (e);
		}
	}

	/**
	 * Signers without a policy are skipped. A signer with a different policy OID passes only when
	 * IdentificadorPolitica maps it to the context's profile; otherwise the exception carries that
	 * signer's profile.
	 */
	private static void checkPolicyProfiles(CmsSignatureBuilder builder, ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		SignaturePolicy signaturePolicy;
		Perfil perfil;
		for(SignerInfoWrapper signerInfo:builder.signers) {
			if((signaturePolicy = signerInfo.getSignaturePolicy()) != null && !signaturePolicy.sigPolicyId.equals(contexto.getPoliticaAssinatura().getOid()) && 
					!(perfil = IdentificadorPolitica.getIdentificador(signaturePolicy.sigPolicyId).getPerfil()).equals(contexto.getPerfilPolitica()))
				throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.politica.pbad.diferente", perfil);
		}
	}
	
	/**
	 * With signed set, returns the policy's optional and then mandatory OIDs that createAttribute
	 * builds for this index. With signed unset, the optional list is skipped, attributes go
	 * straight onto signerInfo and the returned vector stays empty. The timestamp flag is false,
	 * so signed OIDs are filtered by the optional list and unsigned ones by the timestamp list.
	 */
	private ASN1EncodableVector collectAttributes(ContextoAssinaturaCMS contexto, CmsSignatureBuilder builder, SignerInfoWrapper signerInfo, int index, boolean signed) throws ExcecaoCMS {
		ASN1EncodableVector atributos = new ASN1EncodableVector();
		
		Attribute attribute;
		List<String> oids;
		if(signed) {
			oids = contexto.getPoliticaAssinatura().getAtributosOpcionais();
			
			for(String oid:oids) {
				if((attribute = createAttribute(contexto, builder, signerInfo, index, signed, false, oid)) != null) {
					if(signed)
						atributos.add(attribute);
					else
						signerInfo.addAttribute(attribute);
				}
			}	
		}

		// ADRA always attempts a signature time-stamp. In the signed pass this OID is not in the
		// optional list, so createAttribute returns null and nothing is added; in the unsigned
		// pass it is in the timestamp list and goes onto the signer.
		if(contexto.getPerfilPolitica() == Perfil.ADRA && 
				(attribute = createAttribute(contexto, builder, signerInfo, index, signed, false, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern())) != null)
			signerInfo.addAttribute(attribute);

		oids = contexto.getPoliticaAssinatura().getAtributosObrigatorios();
		for(String oid:oids) {
			if((attribute = createAttribute(contexto, builder, signerInfo, index, signed, false, oid)) != null) {
				if(signed)
					atributos.add(attribute);
				else
					signerInfo.addAttribute(attribute);
			}
		}
		
		return atributos;
	}

	/**
	 * Builds the attributes shared by all blocks, with index 0 and no builder or signer. The
	 * timestamp flag is true, so signed OIDs must be in the required list and unsigned OIDs in the
	 * unsigned list. Both passes scan the policy's mandatory list; only the signed pass also scans
	 * the optional list.
	 */
	private ASN1EncodableVector collectMandatoryAttributes(ContextoAssinaturaCMS contexto, boolean signed) throws ExcecaoCMS {
		ASN1EncodableVector atributos = new ASN1EncodableVector();
		
		List<String> oids = contexto.getPoliticaAssinatura().getAtributosObrigatorios();
		Attribute attribute;
		for(String oid:oids) {
			// For a counter-signature, the signature-policy-identifier OID is skipped before its
			// generator would run.
			if ((contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura && oid.equals(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern())) ||
					(attribute = createAttribute(contexto, null, null, 0, signed, true, oid)) == null)
				continue;
			atributos.add(attribute);
		}
		
		if(signed) {
			oids = contexto.getPoliticaAssinatura().getAtributosOpcionais();
			for(String oid:oids) {
				if((attribute = createAttribute(contexto, null, null, 0, signed, true, oid)) != null)
					atributos.add(attribute);
			}	
		}	
		
		return atributos;
	}

	/**
	 * The generator class must be registered even when the lists below would reject the OID,
	 * because the lookup happens first; the generator then runs only if the OID is in the list
	 * chosen by the two flags.
	 */
	private Attribute createAttribute(ContextoAssinaturaCMS contexto, CmsSignatureBuilder builder, SignerInfoWrapper signerInfo, int index, boolean signed, boolean timestamp, String oid) throws ExcecaoCMS {
		Class<? extends GeracaoAtributo> clazz;
		if((clazz = attributeGenerators.get(oid)) == null)
			throw new ExcecaoCMS("excecao.signer.cms.criacao.oidNaoIdentificado", oid);

		// getConstructor finds only a public constructor with exactly these parameter types;
		// checkInstallation probes the same signature.
		Class<?>[] parameterTypes = new Class<?>[] {
			ContextoAssinaturaCMS.class,
			ContextoAssinador.class,
			CmsSignatureBuilder.class,
			SignerInfoWrapper.class,
			int.class,
			
		};
	  
		// Flag combinations map to lists as follows: signed and timestamp gives required, signed
		// alone gives optional, timestamp alone gives unsigned, and neither gives timestamp.
		boolean valid;
		if(signed) {
			if(timestamp)
				valid = requiredSignedAttributes.contains(oid);
			else
				valid = optionalSignedAttributes.contains(oid);
		} else {
			if(timestamp)
				valid = unsignedAttributes.contains(oid);
			else
				valid = timestampAttributes.contains(oid);
		}

		if(valid) {
			try {
				// Generators receive the context, the shared contextoAssinador, the optional
				// builder and signer, and the block index. An ExcecaoCMS from gerarAtributo passes
				// through unchanged; one thrown inside the constructor arrives wrapped in
				// InvocationTargetException and is wrapped again like any other failure.
				return clazz.getConstructor(parameterTypes).newInstance(contexto, contextoAssinador, builder, signerInfo, index).gerarAtributo();
			} catch(ExcecaoCMS e) {
				throw e;
			} catch(Exception e) {
				throw new ExcecaoCMS(e);
			}
		} else
			return null;
	}
	
	//*****************************************************************************
	// FINALIZAÇÃO DA ASSINATURA
	//*****************************************************************************	

	public List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contextoAssinaturaAbstract) throws ExcecaoCMS {
		// Each finalizer reads the stored signed-attribute blocks in the order its matching
		// initializer added them, so the operation type selects the same branch here as at
		// initialization.
		ContextoAssinaturaCMS contexto = validateFinalizeContext(contextoAssinaturaAbstract);
		switch (contextoAssinaturaAbstract.getTipoOperacao()) {
			case Coassinatura:
				return finalizeCoSignatures(contexto);
			case Contra_Assinatura:
				return finalizeCounterSignatures(contexto);
			default:
				return finalizeSignatures(contexto);
		}
	}
	
	/**
	 * Assembles one signature per block: block i pairs stored signed-attribute set i with external
	 * signature value i and, for attached output, with content i or original i.
	 */
	private List<InputStream> finalizeSignatures(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			// New ADRA and ETSI_LTA signatures use the contents as originals when none were given.
			if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES && 
					(contexto.getPerfilPolitica() == Perfil.ADRA || contexto.getPerfilPolitica() == Perfil.ETSI_LTA) &&
					contexto.getQuantidadeDocumentosOriginais() == 0 && contexto.getTipoOperacao() == TipoOperacao.Assinatura) {
				for(int i=0;i<contexto.getQuantidadeConteudos();i++) {
					contexto.addDocumentoOriginal(contexto.getConteudo(i));
				}
			}
			
			List<InputStream> lista = new ArrayList<InputStream>();
			
			// Unsigned attributes common to all signers are generated once and placed on a base
			// signer that every block copies.
			ASN1EncodableVector atributosObrigatoriosNaoAssinados = collectMandatoryAttributes(contexto, false);
			
			CmsSignatureBuilder primaryBuilder = new CmsSignatureBuilder(contexto);
			
			// Certificates and revocation data go into the CMS only when the policy lists the
			// matching OIDs among its mandatory unsigned attributes; the primary builder carries
			// them into every per-block copy.
			if(contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CadesOids.certificateChainOid.getId()))
				primaryBuilder.addCertificates(this.contextoAssinador.getCadeia());

			if(contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CadesOids.revocationDataOid.getId())){
				primaryBuilder.addCrls(this.contextoAssinador.getLCRs());
				primaryBuilder.addOcspResponse(this.contextoAssinador.getRespostaOCSP());
			}
			
			SignerInfoWrapper signerInfoBase = new SignerInfoWrapper(contexto);
			signerInfoBase.unsignedAttributes = atributosObrigatoriosNaoAssinados;
			
			int quantidadeBlocos = contexto.getQuantidadeBlocoDeAssinaturas();
			for(int i=0;i<quantidadeBlocos;i++) {
				CmsSignatureBuilder builder = new CmsSignatureBuilder(primaryBuilder);
				
				SignerInfoWrapper certSignerInfo = new SignerInfoWrapper(signerInfoBase);
				certSignerInfo.setAuthenticatedAttributes(contexto.getAtributoAssinado(i));
				// The algorithm is recovered from the length of the messageDigest inside the
				// signed block and written back to the context, so the following steps use the
				// algorithm that was actually signed; a 48-byte digest selects SHA-384.
				AlgoritmoHash algoritmoHash = hashAlgorithmFromAttributes(certSignerInfo.authenticatedAttributes);
				contexto.setAlgoritmoHash(algoritmoHash);
				builder.addDigestAlgorithm(algoritmoHash);

				certSignerInfo.initAlgorithms(contexto);
				// The signature value is set before collectAttributes, so per-signer generators
				// receive a signer that already holds it.
				certSignerInfo.encryptedDigest = new DEROctetString(contexto.getBlocoDeAssinatura(i));
				collectAttributes(contexto, builder, certSignerInfo, i, false);
				builder.addSigner(certSignerInfo);
				if(contexto.isAttached()) {
					// A content entry takes precedence over the original document as the embedded
					// data.
					if(contexto.getConteudo(i) != null)
						builder.contentFile = contexto.getConteudo(i);
					else
						builder.contentFile = contexto.getDocumentoOriginal(i);
					lista.add(builder.openAttachedSignature(true));
				} else
					lista.add(builder.openDetachedSignature());
			}

			// Temporary files are deleted on success as well as on failure.
			contexto.apagarArquivos();

			return lista;
		} catch (ExcecaoCMS e) {
			contexto.apagarArquivos();
			throw e;
		}
	}

	/**
	 * Takes the first value of the messageDigest attribute in the signed set and identifies the
	 * algorithm by its byte length, as hashAlgorithmFromDigest does.
	 */
	private static AlgoritmoHash hashAlgorithmFromAttributes(ASN1Set signedInfo) {
		AttributeTable table = new AttributeTable(signedInfo);
        Attribute attribute = table.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        DEROctetString data = (DEROctetString) attribute.getAttrValues().getObjectAt(0);
        byte[] digest = data.getOctets();
        
        return hashAlgorithmFromDigest(digest);
	}
	
	/**
	 * Each content is an existing CMS: it is loaded into a copy of the primary builder, and a new
	 * signer built from block i and signature value i is added beside the signers already there.
	 */
	private List<InputStream> finalizeCoSignatures(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			List<InputStream> lista = new ArrayList<InputStream>();
			
			ASN1EncodableVector atributosObrigatoriosNaoAssinados = collectMandatoryAttributes(contexto, false);
			
			CmsSignatureBuilder primaryBuilder = new CmsSignatureBuilder(contexto);
			
			if(contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CadesOids.certificateChainOid.getId()))
				primaryBuilder.addCertificates(this.contextoAssinador.getCadeia());

			if(contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CadesOids.revocationDataOid.getId())){
				primaryBuilder.addCrls(this.contextoAssinador.getLCRs());
				primaryBuilder.addOcspResponse(this.contextoAssinador.getRespostaOCSP());
			}
			
			SignerInfoWrapper signerInfoBase = new SignerInfoWrapper(contexto);
			signerInfoBase.unsignedAttributes = atributosObrigatoriosNaoAssinados;
			
			int quantidadeBlocos = contexto.getQuantidadeBlocoDeAssinaturas();
			for(int i=0;i<quantidadeBlocos;i++) {
				CmsSignatureBuilder builder = new CmsSignatureBuilder(primaryBuilder);	
				InputStream cms = contexto.getConteudo(i).getInputStream();
				// The existing CMS is loaded before the new signer is added, so the output holds
				// the old signers and the new one.
				builder.addSignature(cms);
				IOUtils.closeQuietly(cms);
				SignerInfoWrapper coSignerInfo = new SignerInfoWrapper(signerInfoBase);
				coSignerInfo.setAuthenticatedAttributes(contexto.getAtributoAssinado(i));
				AlgoritmoHash algoritmoHash = hashAlgorithmFromAttributes(coSignerInfo.authenticatedAttributes);
				contexto.setAlgoritmoHash(algoritmoHash);
				builder.addDigestAlgorithm(algoritmoHash);
				coSignerInfo.initAlgorithms(contexto);
				coSignerInfo.encryptedDigest = new DEROctetString(contexto.getBlocoDeAssinatura(i));
				collectAttributes(contexto, builder, coSignerInfo, i, false);

				builder.addSigner(coSignerInfo);
				if(contexto.isAttached()) {
					// Content already embedded in the existing CMS is kept; the original document
					// is used only when the CMS had none.
					if(builder.contentFile == null)
						builder.contentFile = contexto.getDocumentoOriginal(i);
					
					lista.add(builder.openAttachedSignature(true));
				} else 
					lista.add(builder.openDetachedSignature());
			}
			
			contexto.apagarArquivos();
			
			return lista;
		} catch (ExcecaoCMS e) {
			contexto.apagarArquivos();
			throw e;
		}
	}
	
	/**
	 * Produces one output per content, where each existing signer gains one counter-signer built
	 * from its own block and signature value.
	 */
	private List<InputStream> finalizeCounterSignatures(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			List<InputStream> lista = new ArrayList<InputStream>();
			ASN1EncodableVector atributosObrigatoriosNaoAssinados = collectMandatoryAttributes(contexto, false);
			
			CmsSignatureBuilder primaryBuilder = new CmsSignatureBuilder(contexto);
			
			if(contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CadesOids.certificateChainOid.getId()))
				primaryBuilder.addCertificates(this.contextoAssinador.getCadeia());

			if(contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(CadesOids.revocationDataOid.getId())){
				primaryBuilder.addCrls(this.contextoAssinador.getLCRs());
				primaryBuilder.addOcspResponse(this.contextoAssinador.getRespostaOCSP());
			}
			
			SignerInfoWrapper signerInfoBase = new SignerInfoWrapper(contexto);
			signerInfoBase.unsignedAttributes = atributosObrigatoriosNaoAssinados;
			
			// k runs over all existing signers of all contents in the order the blocks were built:
			// content 0 with 2 signers uses blocks 0 and 1, and content 1 with 3 signers uses
			// blocks 2 to 4.
			int k=0;
			for(int i=0;i<contexto.getQuantidadeConteudos();i++) {
				CmsSignatureBuilder builder = new CmsSignatureBuilder(primaryBuilder);	
				InputStream cms = contexto.getConteudo(i).getInputStream();
				builder.addSignature(cms);
				IOUtils.closeQuietly(cms);
			
				for(int j=0;j<builder.signers.size();j++,k++) {
					SignerInfoWrapper coSignerInfo = new SignerInfoWrapper(signerInfoBase);
					coSignerInfo.setAuthenticatedAttributes(contexto.getAtributoAssinado(k));
					AlgoritmoHash algoritmoHash = hashAlgorithmFromAttributes(coSignerInfo.authenticatedAttributes);
					contexto.setAlgoritmoHash(algoritmoHash);
					builder.addDigestAlgorithm(algoritmoHash);
					coSignerInfo.initAlgorithms(contexto);
					coSignerInfo.encryptedDigest = new DEROctetString(contexto.getBlocoDeAssinatura(k));
					collectAttributes(contexto, builder, coSignerInfo, k, false);

					// The new signer is attached as a counter-signer of existing signer j rather
					// than added as a top-level signer.
					builder.signers.get(j).counterSigners.add(coSignerInfo);
				}
				
				if(contexto.isAttached()) {
					if(builder.contentFile == null)
						builder.contentFile = contexto.getDocumentoOriginal(i);
					lista.add(builder.openAttachedSignature(true));
				} else
					lista.add(builder.openDetachedSignature());
			}
			
			contexto.apagarArquivos();
			
			return lista;
		} catch (ExcecaoCMS e) {
			contexto.apagarArquivos();
			throw e;
		}
	}

	/**
	 * Runs its checks in this order: context type, installation, certificate, hash algorithm,
	 * policy, at least one signature block, and contents for the operation. Chain and CRL
	 * retrieval through getCadeiaLCR comes last, and the finalizers then read the chain, CRLs and
	 * OCSP response from contextoAssinador. Signer exceptions are rethrown as ExcecaoCMS with
	 * their key and message.
	 */
	private ContextoAssinaturaCMS validateFinalizeContext(ContextoAssinaturaAbstract contextoAssinaturaAbstract) throws ExcecaoCMS {
		if(contextoAssinaturaAbstract != null && contextoAssinaturaAbstract instanceof ContextoAssinaturaCMS) {
			checkInstallation(contextoAssinaturaAbstract);
			ContextoAssinaturaCMS contexto = (ContextoAssinaturaCMS) contextoAssinaturaAbstract;
			
			try {
				validarCertificado(contexto.getCertificado());
			} catch (ExcecaoSigner excecao) {
				throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
			}

			// An algorithm must already be set, although each finalizer then replaces it with the
			// one implied by each block's messageDigest.
			if(contexto.getAlgoritmoHash() == null)
				throw new ExcecaoCMS("excecao.signer.cms.finalizar.algoritmo.ausente");
			
			try {
				validarPolitica(contexto);
			} catch (ExcecaoSigner excecao) {
				throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
			}
			if(contexto.getPoliticaAssinatura() == null)
				throw new ExcecaoCMS("excecao.signer.cades.finalizar.politica.ausente");

			if(contexto.getQuantidadeBlocoDeAssinaturas() == 0)
				throw new ExcecaoCMS("excecao.signer.cms.finalizar.assinaturas.ausentes");
			
			if(contexto.isAttached() && contexto.getTipoOperacao() == TipoOperacao.Assinatura && 
					contexto.getQuantidadeConteudos() == 0 && contexto.getQuantidadeDocumentosOriginais() == 0)
				throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		
			// Co-signature and counter-signature need the existing CMS signatures as contents.
			if((contexto.getTipoOperacao() == TipoOperacao.Coassinatura ||
                    contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)&&
                    contexto.getQuantidadeConteudos() == 0)
	            throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
			// Runs only after all count checks pass, so a context that is missing data fails
			// before any chain or CRL work.
			try {
				getCadeiaLCR(contexto);
			} catch (ExcecaoSigner e) {
				throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
			}
	
			return contexto;
		}
		throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
	}
	
	/**
	 * For a CAdES policy or any non-basic profile, confirms that GeracaoSignaturePolicyId exposes
	 * the public five-argument constructor that createAttribute uses, and throws
	 * instalacao.invalida otherwise. Because of the short-circuit, the profile is read only when
	 * the policy is null or not CAdES.
	 */
	private static void checkInstallation(ContextoAssinaturaAbstract contextoAssinaturaAbstract) throws ExcecaoCMS {
		if((contextoAssinaturaAbstract.getPoliticaAssinatura() != null && contextoAssinaturaAbstract.getPoliticaAssinatura().getPadrao() == Padrao.CADES) ||
				!contextoAssinaturaAbstract.getPerfilPolitica().isBasica()) {
			Class<?>[] parameterTypes = new Class<?>[] {
				ContextoAssinaturaCMS.class,
				ContextoAssinador.class,
				CmsSignatureBuilder.class,
				SignerInfoWrapper.class,
				int.class,
				
			};
	
			try {
				GeracaoSignaturePolicyId.class.getConstructor(parameterTypes);
			} catch (NoSuchMethodException e) {
				throw new ExcecaoCMS("excecao.signer.cms.instalacao.invalida");
			}
		}
	}

}
