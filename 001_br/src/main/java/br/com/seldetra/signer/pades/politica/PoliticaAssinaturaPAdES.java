/*
 * Decodes a DER-encoded PAdES signature policy into the inherited policy fields. parse walks the
 * decoded structure in order: hash data, then certificate info, then reference, then constraints.
 * Along the way it fills dates, profile, the mandatory and forbidden attribute lists, trust
 * anchors, revocation requirements and restricted algorithms. The private helpers each turn one
 * ASN.1 part into these model objects. Dictionary names listed for the signature DSS are mapped to
 * OIDs through atributosPorChave, which must be built before that step. Any failure during parsing
 * is rethrown as ExcecaoPoliticaAssinatura.
 */
package br.com.seldetra.signer.pades.politica;

import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.ReferenciaCertificado;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.RequisitoRevogacaoCertificado;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.AttributeSetHolder;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.StatusPairHolder;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CertificateEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CertificateListHolder;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.SignatureOids;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.NameValueEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CertificateInfo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.HashedDataInfo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.PolicyReference;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.PolicyEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.PolicyConstraints;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.PoliticaAssinaturaBasica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.AlgoritmoRestritoItem;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PoliticaAssinaturaPAdES extends PoliticaAssinaturaBasica{
    /**
     * Maps DSS dictionary key names to attribute OID strings; rebuilt on each parse call and read
     * only by the DSS loop in parse.
     */
    private Map<String, String> atributosPorChave;

    public PoliticaAssinaturaPAdES(byte[] byteArrayDoPdfDaPolitica) throws ExcecaoPoliticaAssinatura {
        super(byteArrayDoPdfDaPolitica);
    }

    /**
     * Reads the policy in a fixed order. Restricted algorithms must be loaded before
     * calcularHashesPolitica, which hashes once per restricted suite. The issuer and subject lists
     * must fill atributosObrigatorios before the DSS loop inserts entries relative to them.
     */
    @Override
    protected void parse(byte[] byteArray) throws ExcecaoPoliticaAssinatura {
    	DERSequence dadosDaPoliticaDER = null;
		HashedDataInfo dadosDaPolitica = null;
		CertificateInfo infoCertificado = null;
		PolicyReference referenciaPolitica = null;
		PolicyEntry entradaPolitica = null;
		PolicyConstraints restricoesPolitica = null;
        padrao = Padrao.PADES;
        inicializarMapaAtributos();
		try{
			dadosDaPoliticaDER = (DERSequence)ASN1Object.fromByteArray(bytesPolitica);
			if((Object)dadosDaPoliticaDER instanceof HashedDataInfo){
				dadosDaPolitica = (HashedDataInfo)(Object)dadosDaPoliticaDER;
			}else if(dadosDaPoliticaDER instanceof ASN1Sequence){
				dadosDaPolitica = new HashedDataInfo((ASN1Sequence)dadosDaPoliticaDER);
			}else{
				throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", dadosDaPoliticaDER.getClass().toString()));
			}
			// The policy's own hash algorithm comes from the OID in the algorithm identifier, and
			// the stored hash comes from the octets in parameters.
			algoritmoHashPolitica = AlgoritmoHash.getAlgoritmo(dadosDaPolitica.algorithm.getAlgorithm().getId());
			hashPoltica = dadosDaPolitica.parameters.getOctets();
			
			infoCertificado = dadosDaPolitica.certificateInfo;
			
			emissorPolitica = infoCertificado.distinguishedName;
			oid = infoCertificado.oid.getId();
			perfil = IdentificadorPolitica.getIdentificador(oid).getPerfil();
			versao = decodificarVersao();
			dataEmissao = infoCertificado.time.getDate();
			
			referenciaPolitica = infoCertificado.details;
			dataInicioValidade = referenciaPolitica.algorithm.startTime.getDate();
			// End of validity is optional; when it is absent, dataFimValidade keeps whatever value
			// it already had.
			if(referenciaPolitica.algorithm.endTime != null){
				dataFimValidade = referenciaPolitica.algorithm.endTime.getDate();
			}
			
			entradaPolitica = referenciaPolitica.reference.headerEntry;
			restricoesPolitica = entradaPolitica.constraints;
			
			// Without the critical flag, assinaturaAttached is left unchanged.
			if(restricoesPolitica.critical != null)
				assinaturaAttached = restricoesPolitica.critical.isTrue();
			
			// Issuer OIDs become the signed mandatory attributes and subject OIDs the unsigned
			// ones; both are also appended, in that order, to atributosObrigatorios.
			atributosAssinadosObrigatorios = converterOids(restricoesPolitica.issuer.oids);
			atributosObrigatorios.addAll(atributosAssinadosObrigatorios);
			
			atributosNaoAssinadosObrigatorios = converterOids(restricoesPolitica.subject.oids);
			atributosObrigatorios.addAll(atributosNaoAssinadosObrigatorios);
			
			// Enumerated values select enum constants by position: a sigLevel of 1 yields
			// ReferenciaCertificado.values()[1]. A value past the last constant throws
			// ArrayIndexOutOfBoundsException, which the catch below wraps.
			referenciaCertificado  = ReferenciaCertificado.values()[restricoesPolitica.sigLevel.getValue().intValue()];
			informacaoCertificado = InformacaoCertificado.values()[restricoesPolitica.checkMode.getValue().intValue()];
			atributosPDFObrigatorios = restricoesPolitica.header;
			atributosDSSObrigatoriosAssinatura = restricoesPolitica.descriptor;
			atributosCarimboObrigatoriosAssinatura = restricoesPolitica.timestamp;
			// Without a name entry, the verifier's unsigned mandatory list is not assigned.
			if(entradaPolitica.details.name != null)
				atributosNaoAssinadosObrigatoriosVerificador = converterOids(entradaPolitica.details.name.oids);
			atributosDSSObrigatoriosVerificacao = entradaPolitica.details.commitment;
			atributosCarimboObrigatoriosVerificacao = entradaPolitica.details.timestamp;
			
			// The middle entry gives the signer's trust anchors and revocation rules. The optional
			// entry, when present, gives the same for timestamps, each part read only if it is not
			// null.
			raizesConfiaveis = lerRaizesConfiaveis(referenciaPolitica.reference.middleEntry.signerInfo);
			requisitoRevogacaoCertificado = lerRequisitoRevogacao(referenciaPolitica.reference.middleEntry.contentInfo);
			
			if(referenciaPolitica.reference.optionalEntry != null){
				if(referenciaPolitica.reference.optionalEntry.signedAttrs != null)
					raizesConfiaveisCarimbo = lerRaizesConfiaveis(referenciaPolitica.reference.optionalEntry.signedAttrs);
				if(referenciaPolitica.reference.optionalEntry.unsignedAttrs != null)
					requisitoRevocacaoCertificadoCarimbo = lerRequisitoRevogacao(referenciaPolitica.reference.optionalEntry.unsignedAttrs);
			}
			
			// Restricted algorithms are read before hashing because calcularHashesPolitica
			// iterates algoritmosRestritos. With no attribute list, it hashes with whatever suites
			// that list already holds.
			if(referenciaPolitica.reference.trailerEntry.attributeList != null)
				lerAlgoritmosRestritos(referenciaPolitica.reference.trailerEntry);
			
			calcularHashesPolitica(dadosDaPoliticaDER);
			
			// These OIDs are stored interned, like every OID string this class adds, and are
			// marked as not permitted in the signature.
			atributosNaoPermitidos.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
			atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
			atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
			atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
			atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
			atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
			atributosNaoPermitidos.add(SignatureOids.archiveTimestampV2.getId().intern());
			// Each DSS entry whose name is a key of atributosPorChave adds its OID to the
			// mandatory, unsigned mandatory and not-permitted lists; names with no mapping are
			// skipped.
			if(atributosDSSObrigatoriosAssinatura != null){
				for(NameValueEntry atributoDSS : atributosDSSObrigatoriosAssinatura.entries){
					String chave = atributoDSS.name;
					if(atributosPorChave.containsKey(chave)){
						if(ConstantesDicionario.VALIDATION_VALUES.intern().equals(chave)){
							// VALIDATION_VALUES is placed right after the certValues OID, or at the
							// end when certValues is not in the list.
							int pos = atributosObrigatorios.indexOf(atributosPorChave.get(ConstantesDicionario.CERTS.intern()));
							// For example, with atributosObrigatorios [A, certValues, B], pos is 1
							// and revocationValues goes to index 2, giving [A, certValues,
							// revocationValues, B]. With [A, B], pos is -1 and it is appended at
							// index 2.
							atributosObrigatorios.add(pos < 0 ? atributosObrigatorios.size() : pos + 1, atributosPorChave.get(chave));
						}else if(ConstantesDicionario.CERTS.intern().equals(chave)
								&& atributosObrigatorios.contains(atributosPorChave.get(ConstantesDicionario.VALIDATION_VALUES.intern()))){
							// certValues listed after VALIDATION_VALUES is placed right before it.
							atributosObrigatorios.add(atributosObrigatorios.indexOf(atributosPorChave.get(ConstantesDicionario.VALIDATION_VALUES.intern())), atributosPorChave.get(chave));
						}else{
							atributosObrigatorios.add(atributosPorChave.get(chave));
						}
						atributosNaoAssinadosObrigatorios.add(atributosPorChave.get(chave));
						atributosNaoPermitidos.add(atributosPorChave.get(chave));
					}
				}
			}
			// ADRC and ADRA profiles require the policy artifacts OID even when the DSS list did
			// not name it; the contains check skips it when the DSS loop already added it.
			if((perfil == Perfil.ADRC || perfil == Perfil.ADRA) && !atributosObrigatorios.contains(SignatureOids.policyArtifactsOid.getId().intern())){
				atributosObrigatorios.add(SignatureOids.policyArtifactsOid.getId().intern());
				atributosNaoAssinadosObrigatorios.add(SignatureOids.policyArtifactsOid.getId().intern());
				atributosNaoPermitidos.add(SignatureOids.policyArtifactsOid.getId().intern());
			}
		}catch(Exception e){
			// Every failure, including casts, nulls and out-of-range enum positions, is reported
			// under one message key with the cause kept.
			throw new ExcecaoPoliticaAssinatura("excecao.signer.pades.estrutura.politica", e);
		}
    }
    
    // Calcula o hash dos dois primeiros elementos da politica para cada algoritmo restrito.
    private void calcularHashesPolitica(DERSequence dadosDaPoliticaDER){
    	// The DER encodings of elements 0 and 1 are joined: encodings of 300 and 40 bytes give a
    	// 340-byte buffer, with the second starting at offset 300. Results are keyed by hash
    	// algorithm, so suites sharing one hash store a single entry, computed from the same input
    	// each time.
    	try{
			byte[] temp1 = dadosDaPoliticaDER.getObjectAt(0).getDERObject().getDEREncoded();
			byte[] temp2 = dadosDaPoliticaDER.getObjectAt(1).getDERObject().getDEREncoded();
			byte[] certificadoDER = new byte[temp1.length + temp2.length];
			System.arraycopy(temp1, 0, certificadoDER, 0, temp1.length);
			System.arraycopy(temp2, 0, certificadoDER, temp1.length, temp2.length);
			AlgoritmoHash algoritmoHash = null;
			for(SuiteAssinatura suite : algoritmosRestritos){
				algoritmoHash = suite.getAlgoritmoAssinatura().getAlgoritmoHash();
				hashesCalculados.put(algoritmoHash, X509Util.calcularHash(algoritmoHash, certificadoDER));
			}
    	}catch(Exception e){
    		// Any failure returns quietly, keeping the hashes already stored, so parse carries on
    		// without seeing it.
    		return;
    	}
    }
    
    /**
     * Must run before the DSS loop in parse, which looks names up here. Five keys are mapped:
     * certificates, validation values, and three PBAD artifact or signature keys.
     */
    private void inicializarMapaAtributos(){
    	atributosPorChave = new HashMap<String, String>();
        atributosPorChave.put(ConstantesDicionario.CERTS.intern(), PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
        atributosPorChave.put(ConstantesDicionario.VALIDATION_VALUES.intern(), PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
        atributosPorChave.put(ConstantesDicionario.PBAD_POLICY_ARTIFACTS.intern(), SignatureOids.policyArtifactsOid.getId().intern());
        atributosPorChave.put(ConstantesDicionario.PBAD_LPA_ARTIFACTS.intern(), SignatureOids.lpaArtifactsOid.getId().intern());
        atributosPorChave.put(ConstantesDicionario.PBAD_LPA_SIGNATURES.intern(), SignatureOids.lpaSignaturesOid.getId().intern());
    }
	
	/**
	 * Returns a new, mutable list of interned OID strings in input order, empty for null or empty
	 * input. parse later adds to these lists, so a fresh list is needed each time.
	 */
	private static List<String> converterOids(java.util.List<DERObjectIdentifier> oids){
		if(oids == null || oids.isEmpty()){
			return new ArrayList<String>();
		}
		java.util.List<String> retorno = new java.util.ArrayList<String>();
		for(DERObjectIdentifier oid : oids){
			retorno.add(oid.getId().intern());
		}
		return retorno;
	}
	
	/**
	 * Builds one AncoraConfiavel per certificate entry. An entry whose certificate raises
	 * ExcecaoCertificado is dropped, so the result can be shorter than the input. Accepted
	 * certificate policies are set only when extraInfo is present.
	 */
	private static List<AncoraConfiavel> lerRaizesConfiaveis(CertificateListHolder certificados){
		java.util.List<CertificateEntry> listaCertificados = (java.util.List<CertificateEntry>)certificados.certificates;
		java.util.List<AncoraConfiavel> raizesConfiaveis = new ArrayList<AncoraConfiavel>();
		for(CertificateEntry entry : listaCertificados){
			try{
				AncoraConfiavel raizConfiavel = new AncoraConfiavel();
				raizConfiavel.setCertificadoRaiz(new br.com.seldetra.x509.certificado.X509Certificado(entry.certificate));
				if(entry.extraInfo != null){
					raizConfiavel.setPoliticasCertificadoAceitas(converterOids(entry.extraInfo.oids));
				}
				raizesConfiaveis.add(raizConfiavel);
			}catch(ExcecaoCertificado e){}
		}
		return raizesConfiaveis;
	}
	
	/**
	 * The primary status is required and feeds setRequisitoRevogacaoEntidadeFinal; the secondary,
	 * when present, feeds setRequisitoRevogacaoAutoridadeCertificado. Both map enumerated values
	 * to VerificacaoEstadoRevogacao by position, so a value of 2 selects values()[2].
	 */
	private static RequisitoRevogacaoCertificado lerRequisitoRevogacao(StatusPairHolder certificados){
		
		DEREnumerated entidadeFinal = certificados.primaryStatus.value;
		RequisitoRevogacaoCertificado requisitoRevogacaoCertificado = new RequisitoRevogacaoCertificado();
		requisitoRevogacaoCertificado.setRequisitoRevogacaoEntidadeFinal(VerificacaoEstadoRevogacao.values()[entidadeFinal.getValue().intValue()]);
		
		if(certificados.secondaryStatus != null){
			DEREnumerated autoridadeCertificacao = certificados.secondaryStatus.value;
			requisitoRevogacaoCertificado.setRequisitoRevogacaoAutoridadeCertificado(VerificacaoEstadoRevogacao.values()[autoridadeCertificacao.getValue().intValue()]);
		}
		return requisitoRevogacaoCertificado;
	}

	
	/**
	 * Builds a new list and assigns the field only after the loop ends, so if a conversion throws,
	 * the previous algoritmosRestritos stays in place. Key size is set only when the item carries
	 * one.
	 */
	private void lerAlgoritmosRestritos(AttributeSetHolder algoritmosHolder){
		if(algoritmosHolder.attributeList != null){
			java.util.List<AlgoritmoRestritoItem> algoritmos = algoritmosHolder.attributeList.items;
			java.util.List<SuiteAssinatura> algoritmosRestritos = new ArrayList<SuiteAssinatura>();
			for(AlgoritmoRestritoItem algoritmo : algoritmos){
				DERObjectIdentifier oidAlgoritmo = algoritmo.oid;
				SuiteAssinatura algoritmoRestrito = new SuiteAssinatura();
				algoritmoRestrito.setAlgoritmoAssinatura(AlgoritmoAssinatura.getAlgoritmo(oidAlgoritmo.getId()));
				if(algoritmo.tamanhoChave != null){
					algoritmoRestrito.setTamanhoChave(algoritmo.tamanhoChave.getValue());
				}
				algoritmosRestritos.add(algoritmoRestrito);
			}
			this.algoritmosRestritos = algoritmosRestritos;
		}
	}
}
