/*
 * Turns an ASN.1-encoded signature policy for the PDF standard into the inherited policy fields
 * used by signers and verifiers. parse decodes the top-level sequence, then walks header,
 * validity, signature rules, certificate anchors, revocation requirements, optional timestamp
 * rules and restricted algorithms, using the static converters to map ASN.1 values into domain
 * objects. After that it computes per-algorithm hashes over the policy's first two elements and
 * adds fixed and DSS-derived OIDs to the mandatory and not-permitted attribute lists. Every
 * failure inside parse surfaces as one ExcecaoPoliticaAssinatura.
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
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ObjectIdentifierList;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RequisitoRevogacaoAsn1;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AncoraRaizAsn1;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AncorasConfiaveisAsn1;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.EstadoRevogacaoAsn1;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CertificadosPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.Validade;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RequisitosCarimbo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RegrasAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CabecalhoPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.EstruturaPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ConteudoPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ConfiguracaoAtributos;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AtributosAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AtributosVerificacao;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.PoliticasAceitasAsn1;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AlgoritmoRestritoAsn1;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RestricoesAlgoritmos;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ListaAlgoritmosRestritos;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe que encapsula as propriedades de uma política de assinatura em formato PDF.
 */
public class PoliticaAssinaturaPAdES extends PoliticaAssinaturaPDFBasica{

	/* Mapa de atributos. */
	private Map<String, String> mapaAtributos;
	
	/**
	 * Construtor
	 * 
	 * @param bytesPolitica
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaPAdES(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		super(bytesPolitica);
	}

	@Override
	public void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		this.padrao = Padrao.PADES;
		//Inicializando mapa de atributos.
		mapaAtributos = new HashMap<String, String>();
		// Maps DSS entry IDs to attribute OIDs, interned. The map is rebuilt on every parse and is
		// used below to translate mandated DSS entries into attribute OIDs.
		mapaAtributos.put(AttributeIds.DSS_CERTS.intern(), PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		mapaAtributos.put(AttributeIds.VALIDATION_VALUES.intern(), PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
		mapaAtributos.put(AttributeIds.DSS_POLICY_ARTIFACT.intern(), AttributeOids.POLICY_ARTIFACT.getId().intern());
		mapaAtributos.put(AttributeIds.DSS_LPA.intern(), AttributeOids.LPA_ARTIFACT.getId().intern());
		mapaAtributos.put(AttributeIds.DSS_LPA_SIGNATURE.intern(), AttributeOids.LPA_SIGNATURE.getId().intern());
		try {
			// Decodes the stored this.bytesPolitica field; the method parameter itself is not
			// read.
			ASN1Primitive primitiva = ASN1Primitive.fromByteArray(this.bytesPolitica);
			// A top-level object that is not a sequence raises an IllegalArgumentException naming
			// its class, which the final catch wraps.
			if(!(primitiva instanceof ASN1Sequence))
				throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
					"excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[] {primitiva.getClass().toString()}));
			ASN1Sequence sequencia = (ASN1Sequence) primitiva;
			EstruturaPolitica estruturaPolitica = new EstruturaPolitica(sequencia);
			
			//Organizando o Hash da Politica.
			this.algoritmoHashPolitica = AlgoritmoHash.getAlgoritmo(estruturaPolitica.algoritmoHash.getAlgorithm().getId());
			this.hashPoltica = estruturaPolitica.hashPolitica.getOctets();
			
			CabecalhoPolitica cabecalhoPolitica = estruturaPolitica.cabecalho;
			//Organizando o emissor da política.
			this.emissorPolitica = cabecalhoPolitica.emissor;
			//Organizando o OID da Política.
			this.oid = cabecalhoPolitica.oid.getId();
			//Organizando o Perfil da Política.
			this.perfil = IdentificadorPolitica.getIdentificador(this.oid).getPerfil();
			//Organizando a versão da Política.
			this.versao = decodificarVersao(); 
			//Organizando a data de emissão da Política.
			this.dataEmissao = cabecalhoPolitica.dataEmissao.getDate();
			
			//Organizando os dados da validade da Política.
			ConteudoPolitica conteudoPolitica = cabecalhoPolitica.regras;
			
			Validade validade = conteudoPolitica.validade;
			// The start date is required, while the end date is set only when the encoding carries
			// one, otherwise the inherited value stays.
			this.dataInicioValidade = validade.inicio.getDate();
			if(validade.fim != null)
				this.dataFimValidade = validade.fim.getDate();
			
			//Definindo os campos das regras de assinatura.
			RegrasAssinatura regras = conteudoPolitica.regras;
			ConfiguracaoAtributos configuracoes = regras.configuracaoAtributos;
			AtributosAssinatura atributosAssinatura = configuracoes.atributosAssinatura;
			
			//Organizando a força da assinatura Attached.
			if(atributosAssinatura.assinaturaAttached != null)
				this.assinaturaAttached = atributosAssinatura.assinaturaAttached.isTrue();

			// Signed then unsigned mandatory OIDs are appended to the inherited
			// atributosObrigatorios. Its order is thus signed first, then unsigned, then any DSS
			// entries inserted below.
			this.atributosAssinadosObrigatorios = converterOids(atributosAssinatura.assinadosObrigatorios.objectIdentifiers);
			this.atributosObrigatorios.addAll(this.atributosAssinadosObrigatorios);

			this.atributosNaoAssinadosObrigatorios = converterOids(atributosAssinatura.naoAssinadosObrigatorios.objectIdentifiers);
			this.atributosObrigatorios.addAll(this.atributosNaoAssinadosObrigatorios);

			//Organizando qual referência de certificados a ser utilizada.
			ASN1Enumerated asn1ReferenciaCertificado = atributosAssinatura.referenciaCertificado;
			// The ASN.1 enumerated value is used as an ordinal index. For example, value 1 selects
			// the second constant. A value outside the enum's range throws
			// ArrayIndexOutOfBoundsException, which the final catch wraps.
			this.referenciaCertificado = ReferenciaCertificado.values()[asn1ReferenciaCertificado.getValue().intValue()];

			//Organizando quais informações a serem incluídas nos certificados.
			ASN1Enumerated asn1InformacaoCertificado = atributosAssinatura.informacaoCertificado;
			this.informacaoCertificado = InformacaoCertificado.values()[asn1InformacaoCertificado.getValue().intValue()];

			this.atributosPDFObrigatorios = atributosAssinatura.pdfSigDicEntries;
			this.atributosDSSObrigatoriosAssinatura = atributosAssinatura.dss;
			this.atributosCarimboObrigatoriosAssinatura = atributosAssinatura.docTsEntries;

			//Organizando os atributos obrigatórios do verificador.
			AtributosVerificacao atributosVerificacao = configuracoes.atributosVerificacao;
			ObjectIdentifierList naoAssinados = atributosVerificacao.naoAssinados;
			if(naoAssinados != null)
				this.atributosNaoAssinadosObrigatoriosVerificador = converterOids(naoAssinados.objectIdentifiers);
			this.atributosDSSObrigatoriosVerificacao = atributosVerificacao.dss;
			this.atributosCarimboObrigatoriosVerificacao = atributosVerificacao.docTsEntries;

			//Organizando as âncoras confiáveis e OIDs confiáveis
			CertificadosPolitica certificadosPolitica = regras.certificados;
			// Anchors are required for the signer, while the timestamp block and its anchors and
			// revocation rules are each optional below.
			this.raizesConfiaveis = extrairAncorasConfiaveis(certificadosPolitica.raizesConfiaveis);

			//Organizando os dados de revogação do certificado
			this.requisitoRevogacaoCertificado = criarRequisitoRevogacao(certificadosPolitica.requisitoRevogacao);
			
			//Organizando os requisitos do carimbo de tempo.
			RequisitosCarimbo carimbo = regras.carimbo;
			if(carimbo != null) {
				
				if(carimbo.raizesConfiaveis != null)
					this.raizesConfiaveisCarimbo = extrairAncorasConfiaveis(carimbo.raizesConfiaveis);
				
				if(carimbo.requisitoRevogacao != null)
					this.requisitoRevocacaoCertificadoCarimbo = criarRequisitoRevogacao(carimbo.requisitoRevogacao);
			}
			//Carregando algoritmos restritos.
			RestricoesAlgoritmos restricoesAlgoritmos = regras.restricoesAlgoritmos;
			// restricoesAlgoritmos itself must be non-null; only its algorithm list is optional.
			if(restricoesAlgoritmos.algoritmos != null)
				this.carregarAlgoritmosRestritos(restricoesAlgoritmos);			
			
			//Carregando hashes dos algoritmos
			this.calcularHashesAlgoritmos(sequencia);
			
			//Adicionando os atributos não permitidos.
			this.atributosNaoPermitidos.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
			this.atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
			this.atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
			this.atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
			this.atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
			this.atributosNaoPermitidos.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
			this.atributosNaoPermitidos.add(AttributeOids.ARCHIVE_TIMESTAMP_V2.getId().intern());
			
			// Propagando atributos obrigatórios
			if(this.atributosDSSObrigatoriosAssinatura != null) {
				// Mandated DSS entries whose ID is not a key of mapaAtributos are ignored. Each
				// mapped entry's OID is placed in the mandatory list and also added to the
				// unsigned-mandatory and not-permitted collections.
				for(PdfEntry atributo : this.atributosDSSObrigatoriosAssinatura.mandatedEntries) {
					String entryID = atributo.pdfEntryID;
					if(mapaAtributos.containsKey(entryID)) {
						// Revocation values é inserido logo após cert values.
						if(AttributeIds.VALIDATION_VALUES.intern().equals(entryID)) {
							// Revocation values go right after cert values when those are present.
							// For example, [A, certValues, B] becomes [A, certValues,
							// revocationValues, B]. When cert values are absent, indexOf gives -1
							// and the OID is appended at the end.
							int pos = atributosObrigatorios.indexOf(mapaAtributos.get(AttributeIds.DSS_CERTS.intern()));
							atributosObrigatorios.add(pos < 0 ? atributosObrigatorios.size() : pos+1, mapaAtributos.get(entryID));
						} else if(AttributeIds.DSS_CERTS.intern().equals(entryID)
								&& atributosObrigatorios.contains(mapaAtributos.get(AttributeIds.VALIDATION_VALUES.intern()))) {
							// Cert values listado depois de revocation values é inserido logo antes dele.
							atributosObrigatorios.add(atributosObrigatorios.indexOf(mapaAtributos.get(AttributeIds.VALIDATION_VALUES.intern())), mapaAtributos.get(entryID));
						} else {
							// Other mapped entries, and cert values when no revocation values are
							// present yet, are simply appended.
							atributosObrigatorios.add(mapaAtributos.get(entryID));
						}

						atributosNaoAssinadosObrigatorios.add(mapaAtributos.get(entryID));
						atributosNaoPermitidos.add(mapaAtributos.get(entryID));
					}
				}
			}
			// For the ADRC and ADRA profiles, the policy artifact OID is guaranteed in the
			// mandatory list exactly once, even when the DSS entries did not mandate it.
			if((this.perfil == Perfil.ADRC || this.perfil == Perfil.ADRA) 
					&& !atributosObrigatorios.contains(AttributeOids.POLICY_ARTIFACT.getId().intern())) {
				atributosObrigatorios.add(AttributeOids.POLICY_ARTIFACT.getId().intern());
				atributosNaoAssinadosObrigatorios.add(AttributeOids.POLICY_ARTIFACT.getId().intern());
				atributosNaoPermitidos.add(AttributeOids.POLICY_ARTIFACT.getId().intern());
			}
			
		} catch (Exception e) {
			// Any failure, including index errors from enum lookups and null structure fields,
			// becomes this single exception with a fixed message key.
			throw new ExcecaoPoliticaAssinatura("excecao.signer.pades.estrutura.politica", e, new Object[0]);
		}
	}

	/**
	 * Calcula, para cada algoritmo restrito, o hash dos dois primeiros elementos do sequence da política.
	 * 
	 * @param sequencia Sequence da politica
	 */
	private void calcularHashesAlgoritmos(ASN1Sequence sequencia) {
		try {
			// Element 0 and element 1 of the policy sequence are re-encoded in DER and
			// concatenated. For example, 100 and 20 bytes give a 120-byte buffer whose second part
			// starts at offset 100.
			byte[] bytesCabecalho = sequencia.getObjectAt(0).toASN1Primitive().getEncoded("DER");
			byte[] bytesCabecalhoAlgoritmos = sequencia.getObjectAt(1).toASN1Primitive().getEncoded("DER");

			// Juntando os dois arrays
			byte[] concatenacaoBytes = new byte[bytesCabecalho.length + bytesCabecalhoAlgoritmos.length];
			System.arraycopy(bytesCabecalho, 0, concatenacaoBytes, 0, bytesCabecalho.length);
			System.arraycopy(bytesCabecalhoAlgoritmos, 0, concatenacaoBytes, bytesCabecalho.length, bytesCabecalhoAlgoritmos.length);

			// The hash map is keyed by hash algorithm, so suites sharing one, such as the same
			// algorithm at two key sizes, store the same value once.
			for(SuiteAssinatura algoritmo : algoritmosRestritos) {
				AlgoritmoHash algoritmoHash = algoritmo.getAlgoritmoAssinatura().getAlgoritmoHash();
				// An exception stops the loop and leaves whatever hashes were already stored;
				// parse is not interrupted.
				this.hashesCalculados.put(algoritmoHash, X509Util.calcularHash(algoritmoHash, concatenacaoBytes));
			}
		} catch (Exception ignorado) {
			// Falhas no cálculo dos hashes são ignoradas.
		}
	}

	/**
	 * Inicializa os atributos.
	 */
	private void inicializarMapaAtributos() {
		mapaAtributos = new HashMap<>();
		mapaAtributos.put(AttributeIds.DSS_CERTS.intern(), PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		mapaAtributos.put(AttributeIds.VALIDATION_VALUES.intern(), PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
		mapaAtributos.put(AttributeIds.DSS_POLICY_ARTIFACT.intern(), AttributeOids.POLICY_ARTIFACT.getId().intern());
		mapaAtributos.put(AttributeIds.DSS_LPA.intern(), AttributeOids.LPA_ARTIFACT.getId().intern());
		mapaAtributos.put(AttributeIds.DSS_LPA_SIGNATURE.intern(), AttributeOids.LPA_SIGNATURE.getId().intern());
	}

	/**
	 * Metódo de conversão dos OIDs para String, e guarda o intern() da string.
	 * 
	 * @param listaOidASN1 Lista de identificadores
	 * @return Lista convertida e com intern().
	 */
	private static List<String> converterOids(List<ASN1ObjectIdentifier> listaOidASN1) {
		// Always returns a new mutable list, never null, so callers can safely call addAll or add
		// on the result.
		if(listaOidASN1 == null || listaOidASN1.isEmpty())
			return new ArrayList<>();
		List<String> resultado = new ArrayList<>();
		for(ASN1ObjectIdentifier oidAtual : listaOidASN1)
			resultado.add(oidAtual.getId().intern());
		return resultado;
	}

	/**
	 * Obtém a lista de âncoras confiáveis.
	 * 
	 * @param ancorasConfiaveis Âncoras confiáveis.
	 * @return Lista de âncoras confiáveis.
	 */
	private static List<AncoraConfiavel> extrairAncorasConfiaveis(AncorasConfiaveisAsn1 ancorasConfiaveis){
		List<AncoraRaizAsn1> listaAncorasASN1 = ancorasConfiaveis.ancoras;
		List<AncoraConfiavel> resultado = new ArrayList<>();
		// Anchors whose certificate cannot be built with ExcecaoCertificado are skipped. Other
		// exceptions, or a null anchor list, propagate to parse and abort it.
		for(AncoraRaizAsn1 ancora : listaAncorasASN1) {
			try {
				AncoraConfiavel ancoraAtual = new AncoraConfiavel();
				ancoraAtual.setCertificadoRaiz(new X509Certificado(ancora.certificado));
				PoliticasAceitasAsn1 politicasAceitas = ancora.politicas;
				if(politicasAceitas != null)
					ancoraAtual.setPoliticasCertificadoAceitas(converterOids(politicasAceitas.oids));
				resultado.add(ancoraAtual);	
			} catch (ExcecaoCertificado tenteNovamente) {}
		}
		return resultado;
	}

	/**
	 * Converte a requisição de revogação.
	 * 
	 * @param requisitoAsn1 Requisito de revogação.
	 * @return Requisito de revogação convertido.
	 */
	private static RequisitoRevogacaoCertificado criarRequisitoRevogacao(RequisitoRevogacaoAsn1 requisitoAsn1) {
		ASN1Enumerated asn1EstadoFinal = requisitoAsn1.entidadeFinal.estado;
		RequisitoRevogacaoCertificado resultado = new RequisitoRevogacaoCertificado();
		// The end-entity revocation requirement is mandatory, and its enumerated value indexes
		// VerificacaoEstadoRevogacao by ordinal.
		resultado.setRequisitoRevogacaoEntidadeFinal(VerificacaoEstadoRevogacao.values()[asn1EstadoFinal.getValue().intValue()]);

		EstadoRevogacaoAsn1 estadoRevogacaoAutoridade = requisitoAsn1.autoridadeCertificado;
		// The certificate-authority requirement is optional and left unset when absent.
		if(estadoRevogacaoAutoridade != null) {
			ASN1Enumerated asn1EstadoAutoridade = estadoRevogacaoAutoridade.estado;
			resultado.setRequisitoRevogacaoAutoridadeCertificado(
				VerificacaoEstadoRevogacao.values()[asn1EstadoAutoridade.getValue().intValue()]);
		}
		return resultado;
	}

	/**
	 * Função que carrega os algoritmos restritos aceitos.
	 * 
	 * @param restricoesAlgoritmos Restrições de algoritmos.
	 */
	private void carregarAlgoritmosRestritos(RestricoesAlgoritmos restricoesAlgoritmos) {
		ListaAlgoritmosRestritos algoritmos = restricoesAlgoritmos.algoritmos;
		if(algoritmos != null) {
			List<AlgoritmoRestritoAsn1> listaAlgoritmosRestritos = algoritmos.lista;
			List<SuiteAssinatura> algoritmosConvertidos = new ArrayList<>();
			// The key size is optional per entry. Each OID is resolved through
			// AlgoritmoAssinatura.getAlgoritmo.
			for(AlgoritmoRestritoAsn1 algoritmo : listaAlgoritmosRestritos) {
				ASN1ObjectIdentifier oidAtual = algoritmo.oid;
				SuiteAssinatura algoritmoConvertido = new SuiteAssinatura();
				algoritmoConvertido.setAlgoritmoAssinatura(AlgoritmoAssinatura.getAlgoritmo(oidAtual.getId()));
				ASN1Integer tamanhoChave = algoritmo.tamanhoChave;
				if(tamanhoChave != null) 
					algoritmoConvertido.setTamanhoChave(tamanhoChave.getValue());
				algoritmosConvertidos.add(algoritmoConvertido);
			}
			// Replaces the inherited list wholesale rather than appending to it.
			this.algoritmosRestritos = algoritmosConvertidos;
		}
	}

}
