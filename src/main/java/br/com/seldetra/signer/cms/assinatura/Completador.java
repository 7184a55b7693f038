package br.com.seldetra.signer.cms.assinatura;

import br.com.seldetra.signer.base.assinatura.CompletadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.AtributoOpcional;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoArchiveTimeStampTokenV2;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoArchiveTimeStampTokenV3;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoCertValues;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoCertificateRefs;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoESCTimeStampToken;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoPBADLPAArtifact;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoPBADLPASignature;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoPBADPolicyArtifact;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoRevocationRefs;
import br.com.seldetra.signer.cades.assinatura.atributos.GeracaoRevocationValues;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBB;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignaturePolicy;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoSignatureTimeStampToken;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSBasica;
import br.com.seldetra.signer.cms.util.CMSUtil;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * A Classe Completador para completar as assinaturas
 */
public class Completador extends CompletadorAbstract {

	public Completador(ContextoAssinador contexto) {
		this.contexto = contexto;
	}
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	public InputStream completarAssinatura(InputStream assinatura) throws ExcecaoCMS {
		// No detached content is given; embedded content, if any, is used as it is.
		return completeDetachedStream(assinatura,null);
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public InputStream completarAssinaturaADRADetached(InputStream assinatura, InputStream conteudo) throws ExcecaoCMS {
		return completeDetachedStream(assinatura,conteudo);
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public InputStream adicionarCarimboDeAssinatura(InputStream assinatura) throws ExcecaoSigner {
		// Add or replace existing timestamp with a new one
		return completeStream(assinatura, substituirCarimbo);
	}

	/**
	 * Verifica se o signer informado ja possui um carimbo de tempo valido
	 * @param signer - signer a ser verificado se possui um carimbo de tempo valido
	 * @return true - se o carimbo de tempo existir e for valido, false - caso contrario
	 */
	private boolean hasValidTimestamp(SignerInfoWrapper signer) {
		List<Object> timestampAttr = null;
		if (!(timestampAttr = signer.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)).isEmpty()){
			// Only the first value of the attribute is checked, and only if it was parsed as a
			// Carimbo.
			if (timestampAttr.get(0) instanceof Carimbo) {
				Carimbo carimbo = (Carimbo) timestampAttr.get(0);
				// Verifica se o carimbo atual é valido ou não
				if(verificadorCarimbo.verificarCarimboCompleto(carimbo, null).getStatusVerificacao().ordinal() <= 1) {
					// O carimbo é valido!
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Método para adicionar signature-timestamp nos unsigned-attributes.
	 * @param contexto : contexto de assinatura
	 * @param signer : a assinatura do qual deve receber o carimbo.
	 * @throws ExcecaoX509 
	 * @throws ExcecaoSigner 
	 * @throws IOException 
	 */
	private void addSignatureTimestamp(ContextoAssinaturaCMS contexto, SignerInfoWrapper signer) throws ExcecaoX509, ExcecaoSigner, IOException {
		contexto.setPoliticaAssinatura(new PoliticaAssinaturaCMSBasica(null));
		contexto.setPerfilPolitica(Perfil.BASICA);
		// Any existing unsigned attributes, including an older timestamp, are dropped.
		signer.unsignedAttributes = new ASN1EncodableVector();
		// The token is requested over the hash of the signature value, computed with the signer's
		// own digest algorithm, as a CAdES signature-time-stamp requires.
		CMSSignedData tst = this.contexto.gerarCarimbo(contexto, X509Util.calcularHash(signer.getHashAlgorithm(), signer.signerInformation.getSignature()));
		ASN1InputStream aIn = new ASN1InputStream(tst.getEncoded());
		aIn.close();
		// Adiciona no atributo
		ContentInfo tspInfo = ContentInfo.getInstance(aIn.readObject());
		signer.addAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tspInfo)));
	}
	
	/**
	 * Método para politica signature-timestamp nos unsigned-attributes.
	 * @param contexto : contexto de assinatura
	 * @param signer : a assinatura do qual deve receber a politica.
	 * @throws ExcecaoSigner
	 */
	private void addPolicySignatureTimestamp(ContextoAssinaturaCMS contexto, SignerInfoWrapper signer, CmsSignatureBuilder psIn) throws ExcecaoSigner {
		contexto.setGerarAssinaturaCompleta(false);
		signer.unsignedAttributes = new ASN1EncodableVector();
		SignaturePolicy policy = null;
		PoliticaAssinatura politicaAssinatura = null;
		
		// A policy whose id contains "2.16.76.1.7.1." is resolved through the CAdES LPA. Any other
		// policy, or none, uses the ETSI policy configured for perfilAssinaturaETSI.
		if ((policy=signer.getSignaturePolicy()) == null || !policy.sigPolicyId.contains("2.16.76.1.7.1.")) {
			// encontrar politica configurada
			politicaAssinatura = this.politicasETSI.get(perfilAssinaturaETSI);
		} else {
			// encontrar lpa correta
			politicaAssinatura = GerenciadorLPA.getInstance(Padrao.CADES).getLPA(Padrao.CADES).getPoliticaAssinatura(policy.sigPolicyId);
		}
			
		contexto.setPoliticaAssinatura(politicaAssinatura);
		contexto.setPerfilPolitica(politicaAssinatura.getPerfil());
		signer.unsignedAttributes = new ASN1EncodableVector();
		signer.addAttribute(
				new GeracaoSignatureTimeStampToken(contexto, this.contexto, psIn, signer, 0)
				.gerarAtributo());
	}
	
	/**
	 * Complete S/MIME-CAdES signature
	 * @param replaceTstIfNeeded: substitute the current timestamp
	 * @param signer : the S/MIME-CAdES signature to be completed
	 * @param psIn: the signature being completed
	 * @return true if the given CAdES was completed
	 * @throws ExcecaoX509
	 * @throws ExcecaoSigner
	 * @throws IOException
	 * 
	 */
	private boolean completeSignerAttributes(boolean replaceTstIfNeeded, SignerInfoWrapper signer, CmsSignatureBuilder psIn) throws ExcecaoX509, ExcecaoSigner, IOException{
		// We don't want to replace the timestamp! Check if signature already is valid 
		if(!replaceTstIfNeeded && hasValidTimestamp(signer)) {
			return false;
		}
		//Verify certificate about to be used
		X509Certificado certificado = signer.certificate;
		// An expired signer certificate stops completion even when replacement is requested.
		if(certificado.getDataTermino().before(new Date())) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");	
		}
		//Create new ContextoAssinaturaCMS, because of the signature policy and the attributes already present in the wrapper
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(certificado, Perfil.ADRT);
		contexto.setAlgoritmoHash(signer.getHashAlgorithm()); //Necessary for generating the timestamp
		contexto.addBlocoDeAssinatura(signer.signerInformation.getSignature()); //Necesary for generating the timestamp
		// Basic signatures get a plain timestamp under a basic policy. Others are timestamped
		// under their own signature policy.
		if(signer.isBasicSignature()) {
			addSignatureTimestamp(contexto, signer);
			return true;
		}
		addPolicySignatureTimestamp(contexto, signer, psIn);
		return true;
	}
	
	/**
	 * Complete CAdES-S/MIME signature
	 * @param assinatura: input data stream
	 * @param substituirCarimbo: substitute the current timestamp
	 * @return output data stream
	 * @throws ExcecaoSigner
	 * 
	 */
	private InputStream completeStream(InputStream assinatura, boolean substituirCarimbo) throws ExcecaoSigner
	{
		try {
			CmsSignatureBuilder psIn = new CmsSignatureBuilder(assinatura, true);
			int skipped = 0;
			// total counts every signer and counter signer once. If every call returned false,
			// nothing was completed.
			int total = psIn.signers.size();
			for(SignerInfoWrapper signer : psIn.signers) {
				total += signer.counterSigners.size();
				// Complete counter signers
				for(SignerInfoWrapper counterSignature : signer.counterSigners) {
					if(!completeSignerAttributes(substituirCarimbo, counterSignature, psIn)) {
						skipped++;
					}
				}
				// Complete signatures
				if(!completeSignerAttributes(substituirCarimbo, signer, psIn)) {
					skipped++;
				}
			}
			// Case we have not completed anything (all signatures already have a valid timestamp)
			if(total == skipped) {
				// This exception is caught below and rethrown wrapped under the generic completion
				// key.
				throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo.existente");
			}
			// Finish the AdES-S stream
			if (psIn.contentEmbedded)
			{
				return psIn.openAttachedSignature(true);
			}
			else
			{
				return psIn.openDetachedSignature();
			}
		}
		catch (Exception e)
		{
			throw new ExcecaoCMS("excecao.signer.cms.completar", e);
		}
	}

	/**
	 * Complete CAdES-A/DETACHED signature from input stream and a detached content stream
	 * @param assinatura: the CAdES-A/DETACHED input stream
	 * @param conteudo: the detached content stream
	 * @return output data stream
	 * @throws ExcecaoCMS 
	 * 
	 */
	private InputStream completeDetachedStream(InputStream assinatura, InputStream conteudo) throws ExcecaoCMS 
	{
		CmsSignatureBuilder c = null;
		try {
			c = new CmsSignatureBuilder(assinatura, true);
			// Without detached content, contentFile is left as the builder loaded it.
			if(conteudo!=null)
			{
				c.contentFile = new CMSUtil().getFileHandler(conteudo); 
			}
			// Add missing unsigned attributes in every Signer of the input
			for(SignerInfoWrapper signer : c.signers) {

				for(SignerInfoWrapper counterSigner : signer.counterSigners) {
					if(counterSigner.isBasicSignature()) {
						completeBasic(c, counterSigner);
					} else {
						completeSigner(c, counterSigner);
					}
				}
				if(signer.isBasicSignature()) {
					completeBasic(c, signer);
				} else {
					completeSigner(c, signer);
				}
			}
			// Release the detached content handler
			if(conteudo!=null)
			{
				c.contentFile.closeQuietly();
				c.contentFile = null;
			}
			// Generate and return CAdES-AS stream
			if (c.contentEmbedded)
			{
				return c.openAttachedSignature(true);
			}
			else
			{
				return c.openDetachedSignature();
			}
		} 
		catch(Exception e)
		{
			if(conteudo!=null && c!=null && c.contentFile!=null)
			{
				c.contentFile.closeQuietly();
			}
			throw new ExcecaoCMS("excecao.signer.cms.completar", e);
		}
	}

	/**
	 * Complete CAdES signature with the Policy ETSI attributes
	 * 
	 * @param c the signature being completed
	 * @param signer the signer to be completed
	 * @throws ExcecaoCMS 
	 */
	private void completeSigner(CmsSignatureBuilder c, SignerInfoWrapper signer) throws Exception {
		byte[] tst = null;
		boolean hasTimestamp = false;
		int expired = 0;
		Date dataVerificacao = new Date();
		Carimbo carimbo = null;
		// A signer already carrying either of these attributes is refused. The first is the
		// attribute written below as the archive timestamp.
		if(!signer.getTimeStamps(CadesOids.archiveTimeStampV2Oid).isEmpty() ||
				!signer.getTimeStamps(CadesOids.archiveTimeStampV3Oid).isEmpty()) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.adra");
		}
		// Check if signer has a valid signature timestamp
		if(hasValidTimestamp(signer)) {
			// The signature timestamp is valid - use its generation time as verifying time
			carimbo = (Carimbo) signer.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).get(0);
			dataVerificacao = carimbo.getDataCarimbo();
			// A timestamp dated after certificate expiry stops completion, as does a certificate
			// that has expired by now.
			if(signer.certificate.getDataTermino().before(carimbo.getDataCarimbo())) {
				expired = 1;
			}
			hasTimestamp = true;
		}
		if(expired != 0 || signer.certificate.getDataTermino().before(new Date())) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
		}
		// Find signer LPA signature policy
		SignaturePolicy policy = signer.getSignaturePolicy();
		// Create new ContextoAssinaturaCMS, because of the signature policy and the attributes already present in the wrapper
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(signer.certificate, null);
		contexto.setAlgoritmoHash(signer.getHashAlgorithm()); //Necessary for generating the timestamp
		contexto.addBlocoDeAssinatura(signer.signerInformation.getSignature()); //Necesary for generating the timestamp
		contexto.setAttached(c.contentEmbedded);
		contexto.addDocumentoOriginal(c.contentFile);
		contexto.setTipoDadosRevogacao(this.tipoDadosRevogacao);
		// Validate the signature using the timestamp generation date
		this.contexto.setDataVerificacao(dataVerificacao);
		// Clear previous attributes; addExistingAttributes puts back those this completion does not
		// generate again
		signer.unsignedAttributes = new ASN1EncodableVector();
		// Verify if there is a revocation error
		checkRevocationData(contexto);
		

		/* Add signer optional attributes. They are added in the given order */
		if(policy != null && policy.sigPolicyId.contains("2.16.76.1.7.1.")) {
			PoliticaAssinatura politica = GerenciadorLPA.getInstance(Padrao.CADES).getLPA(Padrao.CADES).getPoliticaAssinatura(policy.sigPolicyId);
			contexto.setPerfilPolitica(politica.getPerfil());
			contexto.setPoliticaAssinatura(politica);
			contexto.setVersaoPolitica(politica.getVersao());
			// The attributes the signer already has are kept, except those that the policy or the
			// requested options generate again. They go in first, so the timestamps added below
			// cover them.
			List<String> gerados = new ArrayList<String>(politica.getAtributosNaoAssinadosObrigatorios());
			for(AtributoOpcional opcional : opcionais) {
				gerados.add(opcional.getOid());
			}
			addExistingAttributes(signer, gerados);
			List<AtributoOpcional> atributosJaAdicionados = new ArrayList<AtributoOpcional>();
			// Add the obrigatory attributes of PA
			for(String oid : politica.getAtributosNaoAssinadosObrigatorios()) {
				// Revocation data is checked again before each attribute is generated.
				checkRevocationData(contexto);
				// addAttributeByOid returns null for LPA and unrecognised OIDs, so this list may
				// hold null entries.
				atributosJaAdicionados.add(addAttributeByOid(c, signer, hasTimestamp, carimbo, politica, contexto, oid));
			}
			// The mandatory attributes were already generated above. Removing them keeps the
			// optional loop from adding them twice. The removal is made on a copy, so later signers
			// still see the full requested list.
			List<AtributoOpcional> restantes = new ArrayList<AtributoOpcional>(opcionais);
			restantes.removeAll(atributosJaAdicionados);
			List<AtributoOpcional> ordenados = orderOptionalAttributes(restantes);
			/* Case we still have opcionais */
			if(!restantes.isEmpty()) {
				for(AtributoOpcional opcional : ordenados) {
					checkRevocationData(contexto);
					addAttributeByOid(c, signer, hasTimestamp, carimbo, politica, contexto, opcional.getOid());
				}
			}
		} else {
			contexto.setPoliticaAssinatura(new PoliticaAssinaturaCAdESBB(null));
			completeEtsiAttributes(c, signer.certificate, contexto, signer, hasTimestamp, carimbo);
		}
	}

	private void completeEtsiAttributes(CmsSignatureBuilder c, X509Certificado certificado, ContextoAssinaturaCMS contexto, SignerInfoWrapper signer, boolean hasTimestamp, Carimbo carimbo) throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {
		// Add certificates and revocation
		if(!opcionais.isEmpty() &&
				!opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && 
				!opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) && 
				!opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) &&
				!opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			StringBuilder atributos = new StringBuilder();
			for(AtributoOpcional opcional : opcionais) {
				atributos.append(opcional.name() + ", ");
			}
			String lista = atributos.toString();
			// Drops the trailing ", "; the list cannot be empty here.
			lista = lista.substring(0, lista.length() - 2);
			throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.etsi", lista);
		}
		List<X509Certificado> cadeia = adicionarCadeia(c, certificado);
		if(opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			cadeia.add(0,certificado); // getLCR needs the signer certificate
			c.addCrls(this.contexto.getLCRs(cadeia));
		}
		// The timestamp goes in before the archive timestamp, because addTimestampAttribute may
		// reset the unsigned attributes and the archive timestamp must cover it. The attributes the
		// signer already had follow it, so the archive timestamp covers them too.
		addTimestampAttribute(c, signer, carimbo, hasTimestamp);
		addExistingAttributes(signer, Collections.<String>emptyList());
		if(opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			// The archive timestamp is validated at the current time, not at the signature
			// timestamp's time.
			this.contexto.setDataVerificacao(new Date());
			signer.addAttribute(
					new GeracaoArchiveTimeStampTokenV3(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
		}
	}

	/**
	 * Returns the selected attributes in a fixed order, whatever the input order: signature
	 * timestamp, references, references timestamp, values, archive timestamp. In CAdES each
	 * timestamp covers attributes placed before it, so the archive timestamp must be last and the
	 * references timestamp must follow the references.
	 */
	private static List<AtributoOpcional> orderOptionalAttributes(List<AtributoOpcional> opcionais){
		List<AtributoOpcional> ordenados = new ArrayList<AtributoOpcional>();
		if(opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)) {
			ordenados.add(AtributoOpcional.CARIMBO_ASSINATURA);
		}
		if(opcionais.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS)) {
			ordenados.add(AtributoOpcional.REFERENCIA_CERTIFICADOS);
		}
		if(opcionais.contains(AtributoOpcional.REFERENCIA_REVOGACAO)) {
			ordenados.add(AtributoOpcional.REFERENCIA_REVOGACAO);
		}
		if(opcionais.contains(AtributoOpcional.CARIMBO_REFERENCIAS)) {
			ordenados.add(AtributoOpcional.CARIMBO_REFERENCIAS);
		}
		if(opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
			ordenados.add(AtributoOpcional.VALORES_CERTIFICADOS);
		}
		if(opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			ordenados.add(AtributoOpcional.VALORES_REVOGACAO);
		}
		if(opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			ordenados.add(AtributoOpcional.CARIMBO_ARQUIVAMENTO);
		}
		return ordenados;
	}

	private AtributoOpcional addAttributeByOid(CmsSignatureBuilder c, SignerInfoWrapper signer, boolean hasTimestamp, Carimbo carimbo, PoliticaAssinatura politica, ContextoAssinaturaCMS contexto, String oid) throws ExcecaoCMS, IOException {
		AtributoOpcional atributoAdicionado = null;
		if(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoCertificateRefs(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
			return AtributoOpcional.REFERENCIA_CERTIFICADOS;
		}
		if(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoRevocationRefs(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
			return AtributoOpcional.REFERENCIA_REVOGACAO;
		}
		if(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoCertValues(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
			return AtributoOpcional.VALORES_CERTIFICADOS;
		}
		if(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoRevocationValues(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
			return AtributoOpcional.VALORES_REVOGACAO;
		}
		// Add LPA elements
		if(CadesOids.pbadLpaArtifactOid.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoPBADLPAArtifact(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
		} else if(CadesOids.pbadLpaSignatureOid.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoPBADLPASignature(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
		} else if(CadesOids.pbadPolicyArtifactOid.getId().equals(oid)) {
			signer.addAttribute(
					new GeracaoPBADPolicyArtifact(contexto, this.contexto, c, signer, 0)
					.gerarAtributo());
		} 
		// Add timestamps
		else if(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().equals(oid)) {
			// A valid existing token is reused instead of requesting a new one. Either way,
			// buildTimestampAttribute adds the TSA's references or values into the token.
			if(!hasTimestamp) {
				signer.addAttribute(
						buildTimestampAttribute(signer, 
						new GeracaoSignatureTimeStampToken(contexto, this.contexto, c, signer, 0)
						.gerarAtributo()
						.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(), politica, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
			} else {
				signer.addAttribute(
						buildTimestampAttribute(signer,carimbo.getCMSSignedData().getEncoded(), politica, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
			}
			return AtributoOpcional.CARIMBO_ASSINATURA;
		} else if(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().equals(oid)) {
			signer.addAttribute(
					buildTimestampAttribute(signer,
					new GeracaoESCTimeStampToken(contexto, this.contexto, c, signer, 0)
					.gerarAtributo().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(), politica, PKCSObjectIdentifiers.id_aa_ets_escTimeStamp));
			return AtributoOpcional.CARIMBO_REFERENCIAS;
		} else if(CadesOids.archiveTimeStampV2Oid.getId().equals(oid)) {
			// The archive timestamp is generated and validated at the current time.
			this.contexto.setDataVerificacao(new Date());
			signer.addAttribute(
					buildTimestampAttribute(signer,
					new GeracaoArchiveTimeStampTokenV2(contexto, this.contexto, c, signer, 0)
					.gerarAtributo().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(), politica, CadesOids.archiveTimeStampV2Oid));
			return AtributoOpcional.CARIMBO_ARQUIVAMENTO;
		}
		// LPA attributes and unrecognised OIDs both yield null; unrecognised OIDs add nothing.
		return atributoAdicionado;
	}
	
	/**
	 * Method for verifying certificate revocation data
	 * 
	 * @param contexto - the signer context
	 * @throws ExcecaoSigner 
	 */
	private void checkRevocationData(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		List<X509Certificado> cadeia = this.contexto.getCadeia(contexto.getCertificado());
		RespostaOCSP resposta = null;
		TipoDadosRevogacao tipoDadosRevogacao;
		if(((tipoDadosRevogacao = contexto.getTipoDadosRevogacao()) != TipoDadosRevogacao.LCR)) {
			try {
				// Sem resposta OCSP e com OCSP obrigatorio, lance a excecao.
				if((resposta = this.contexto.getRespostaOCSP(contexto.getCertificado(), cadeia.get(0))) == null &&
						tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
					throw new ExcecaoCMS("excecao.signer.cms.completar.ocsp.nula");
				}
			} catch (ExcecaoSigner e) {
				if(tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
					throw e;
				}
			}
		}
		// set the signer cert to the begin of the list so we can check the LCRs
		if(resposta == null) {
			cadeia.add(0, contexto.getCertificado());
		}
		// One CRL is required for every chain entry but one. Example: with an OCSP response the
		// chain [issuer, root] needs 1 CRL. Without one the signer is prepended, giving [signer,
		// issuer, root], and 2 CRLs are needed.
		boolean hasLCRs = (this.contexto.getLCRs(cadeia).size() == (cadeia.size() - 1));
		// If we have LCRs for all previous certs in the chain
		if(!hasLCRs) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.lcr.incompleta");
		}
		if(resposta == null) {
			// Takes the signer certificate out again, so the list is left as getCadeia returned
			// it.
			cadeia.remove(0);
		}
	}

	private Attribute buildTimestampAttribute(SignerInfoWrapper signer, byte[] tsa, PoliticaAssinatura politica, ASN1ObjectIdentifier oid) throws ExcecaoCMS {
		try {
			CMSSignedData caDoTst = new CMSSignedData(tsa);
			// Instanciar o certificado contido no carimbo
			X509Certificado certificado = new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder)caDoTst.getCertificates().getMatches(null).iterator().next()).getEncoded()));
			SignerInformation timestampSignerInformation = (SignerInformation) caDoTst.getSignerInfos().getSigners().iterator().next();
			// Generate empty context to take the algorithm from
			ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(certificado, politica.getPerfil());
			contexto.setAlgoritmoHash(signer.getHashAlgorithm());
			contexto.setPoliticaAssinatura(politica);
			contexto.setVersaoPolitica(politica.getVersao());
			contexto.setTipoDadosRevogacao(this.tipoDadosRevogacao);
			/* Add signer optional attributes. They are added in the given order */
			ASN1EncodableVector vector = new ASN1EncodableVector();
			checkRevocationData(contexto);
			List<AtributoOpcional> obrigatorios = new ArrayList<AtributoOpcional>();
			for(String atributo : politica.getAtributosNaoAssinadosObrigatorios()) {
				obrigatorios.add(addAttributeToVector(contexto, vector, atributo));
			}
			// The policy's mandatory attributes are taken out so the loop below does not add them
			// a second time. The shared list is then put back as it was.
			List<AtributoOpcional> requisitados = new ArrayList<AtributoOpcional>(opcionais);
			opcionais.removeAll(obrigatorios);
			// Selected attributes other than the four reference and value kinds produce nothing
			// here.
			for(AtributoOpcional atributo : opcionais) {
				addAttributeToVector(contexto, vector, atributo.getOid());
			}
			opcionais.clear();
			opcionais.addAll(requisitados);
			AttributeTable at = new AttributeTable(vector);
			/* Replace the Timestamp unsigned attributes */
			if(vector.size() != 0) {
				SignerInformation newSi = SignerInformation.replaceUnsignedAttributes(timestampSignerInformation, at);
				caDoTst = CMSSignedData.replaceSigners(caDoTst, new SignerInformationStore(Collections.singleton(newSi)));
			}
			ASN1InputStream aIn = new ASN1InputStream(caDoTst.getEncoded()); 
			ContentInfo contentInfo = ContentInfo.getInstance(aIn.readObject());
			aIn.close();
			return new Attribute(oid, new DERSet(contentInfo));
		} catch(ExcecaoCMS e) {
			throw e;
		}catch(Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo", e);
		}
	}

	/**
	 * Only the four reference and value attributes are handled. Any other OID adds nothing and
	 * returns null.
	 */
	private AtributoOpcional addAttributeToVector(ContextoAssinaturaCMS contexto, ASN1EncodableVector vector, String oid) throws ExcecaoCMS {
		if(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().equals(oid)) {
			vector.add(
					new GeracaoCertificateRefs(contexto, this.contexto, null, null, 0)
					.gerarAtributo());
			return AtributoOpcional.REFERENCIA_CERTIFICADOS;
		}
		if(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().equals(oid)) {
			vector.add(
					new GeracaoRevocationRefs(contexto, this.contexto, null, null, 0)
					.gerarAtributo());
			return AtributoOpcional.REFERENCIA_REVOGACAO;
		}
		if(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().equals(oid)) {
			vector.add(
					new GeracaoCertValues(contexto, this.contexto, null, null, 0)
					.gerarAtributo());
			return AtributoOpcional.VALORES_CERTIFICADOS;
		}
		if(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().equals(oid)) {
			vector.add(
					new GeracaoRevocationValues(contexto, this.contexto, null, null, 0)
					.gerarAtributo());
			return AtributoOpcional.VALORES_REVOGACAO;
		}
		return null;
	}

	private void completeBasic(CmsSignatureBuilder psIn, SignerInfoWrapper signer) throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {
		// Add certificates and revocation
		if(!opcionais.isEmpty() &&
				!opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && 
				!opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) && 
				!opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			StringBuilder atributos = new StringBuilder();
			for(AtributoOpcional opcional : opcionais) {
				atributos.append(opcional.name() + ", ");
			}
			String lista = atributos.toString();
			lista = lista.substring(0, lista.length() - 2);
			throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.basica", lista);
		}
		signer.unsignedAttributes = new ASN1EncodableVector(); 
		X509Certificado certificado = signer.certificate;
		List<X509Certificado> cadeia = adicionarCadeia(psIn, certificado);
		Date dataVerificacao = new Date();
		boolean hasTimestamp = false;
		int expired = 0;
		Carimbo carimbo = null;
		if(hasValidTimestamp(signer)) {
			// The signature timestamp is valid - use its generation time as verifying time
			hasTimestamp = true;
			carimbo = (Carimbo) signer.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).get(0);
			dataVerificacao = carimbo.getDataCarimbo();
			if(signer.certificate.getDataTermino().before(carimbo.getDataCarimbo())) {
				expired = 1;
			}
		}
		if(expired != 0 || signer.certificate.getDataTermino().before(new Date())) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
		}
		// set data verification for the revocation data check
		contexto.setDataVerificacao(dataVerificacao);
		if(opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			cadeia.add(0,certificado); // getLCRs needs the signer certificate
			psIn.addCrls(this.contexto.getLCRs(cadeia));
		}
		addTimestampAttribute(psIn, signer, carimbo, hasTimestamp);
		addExistingAttributes(signer, Collections.<String>emptyList());
	}
	
	private void addTimestampAttribute(CmsSignatureBuilder psIn, SignerInfoWrapper signer, Carimbo carimbo, boolean hasTimestamp) throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {
		// A new token is requested only when the signature timestamp is selected and no valid one
		// exists. A valid existing token is re-added whether or not it is selected. If neither
		// case holds, no timestamp is added here; addExistingAttributes then keeps the signer's
		// own, if it has one.
		if(opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && !hasTimestamp) {
			// Inserir signature-timestamp
			signer.unsignedAttributes = new ASN1EncodableVector();
			ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(null, Perfil.BASICA);
			contexto.setPoliticaAssinatura(new PoliticaAssinaturaCMSBasica(null));
			contexto.setAlgoritmoHash(signer.getHashAlgorithm());
			CMSSignedData caDoTst = this.contexto.gerarCarimbo(contexto, X509Util.calcularHash(signer.getHashAlgorithm(), signer.signerInformation.getSignature()));
			Carimbo carimboTst = new Carimbo(new ByteArrayInputStream(caDoTst.getEncoded())); 
			X509Certificado certificado = carimboTst.getCertificado();
			// The TSA chain, and with VALORES_REVOGACAO its CRLs, are added to the signature so
			// the timestamp can be validated later.
			List<X509Certificado> cadeia = adicionarCadeia(psIn, certificado);
			if(opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
				cadeia.add(0,certificado); // getLCRs needs the signer certificate
				psIn.addCrls(this.contexto.getLCRs(cadeia));
			}
			ASN1InputStream aIn = new ASN1InputStream(caDoTst.getEncoded());
			aIn.close();
			// Adiciona no atributo
			ContentInfo tspInfo = ContentInfo.getInstance(aIn.readObject());
			signer.addAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tspInfo)));
		} else if(hasTimestamp) {
			// Re-add the existing timestamp
			CMSSignedData caDoTst = new CMSSignedData(carimbo.getCMSSignedData().getEncoded());
			// Instanciar o certificado contido no carimbo
			X509Certificado certificado = carimbo.getCertificado();
			List<X509Certificado> cadeia = adicionarCadeia(psIn, certificado);
			if(opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
				cadeia.add(0,certificado); // getLCRs needs the signer certificate
				psIn.addCrls(this.contexto.getLCRs(cadeia));
			}
			ASN1InputStream aIn = new ASN1InputStream(caDoTst.getEncoded());
			ContentInfo contentInfo = ContentInfo.getInstance(aIn.readObject());
			aIn.close();
			signer.addAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(contentInfo)));
		} 
	}
	
	/**
	 * Puts back the unsigned attributes the signer already had, except the counter-signatures
	 * (written again from counterSigners) and those whose OID this completion generates again: an
	 * OID in gerados, or that of an attribute already added to the signer.
	 */
	private void addExistingAttributes(SignerInfoWrapper signer, List<String> gerados) {
		AttributeTable existentes = signer.signerInformation.getUnsignedAttributes();
		if(existentes == null) {
			return;
		}
		AttributeTable adicionados = new AttributeTable(signer.unsignedAttributes);
		ASN1EncodableVector atributos = existentes.toASN1EncodableVector();
		for(int i = 0; i < atributos.size(); i++) {
			Attribute atributo = (Attribute) atributos.get(i);
			ASN1ObjectIdentifier oid = atributo.getAttrType();
			if(!gerados.contains(oid.getId()) && adicionados.get(oid) == null && !PKCSObjectIdentifiers.pkcs_9_at_counterSignature.equals(oid)) {
				signer.addAttribute(atributo);
			}
		}
	}

	/**
	 * Recover the signer certificate chain, also updating the attributes if certValues is selected 
	 * 
	 * @param psIn: the signature being completed
	 * @param certificado: the certificate to find the chain
	 * @return the certificate chain of the given certificate
	 * @throws ExcecaoCMS
	 */
	protected List<X509Certificado> adicionarCadeia(CmsSignatureBuilder psIn, X509Certificado certificado) throws ExcecaoCMS {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		try {
			cadeia = contexto.getCadeia(certificado);	
		} catch(Exception e) {
			// no chain found - continue with an empty list, unless certificate or revocation values
			// were requested
			if(opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) || opcionais.contains(AtributoOpcional.VALORES_REVOGACAO))
				throw new ExcecaoCMS("excecao.signer.cms.completar", e);
		}
		// Certificates go into the signature only with VALORES_CERTIFICADOS. The chain is returned
		// either way, and is empty if none could be built.
		if(opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
			psIn.addCertificates(cadeia);
		}
		return cadeia;
	}
}
