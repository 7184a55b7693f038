/*
 * Decodes a DER-encoded CAdES signature policy and fills the inherited PoliticaAssinatura fields:
 * the stored policy hash, issuer, OID and derived profile, the validity period, required signed
 * and unsigned attributes, trust anchors, revocation requirements and restricted algorithms. parse
 * walks the nested policy structure from the top down. loadRestrictedAlgorithms has to run before
 * computeRestrictedHashes, which hashes part of the policy once for each restricted algorithm.
 * Optional attributes are then added according to the profile. Any exception during decoding is
 * wrapped in ExcecaoPoliticaAssinatura.
 */
package br.com.seldetra.signer.cades.politica;

import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.ReferenciaCertificado;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.RequisitoRevogacaoCertificado;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AtributosVerificador;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RequisitoRevogacao;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AncoraCertificado;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ListaAncoras;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RegrasValidacao;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RevogacaoAutoridade;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.DadosPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.EstruturaPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.SecaoPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RegrasAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AtributosPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ValidacaoCertificados;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.PeriodoValidade;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ValidacaoCarimbo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.PoliticasAceitas;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AlgoritmoRestrito;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.RestricoesAlgoritmos;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ListaAlgoritmos;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.MensagensCadesBundle;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe que representa as regras de validação CAdES
 *
 */
public class PoliticaAssinaturaCAdES extends PoliticaAssinatura {

	public PoliticaAssinaturaCAdES(byte[] politica) throws ExcecaoPoliticaAssinatura {
		super(politica);
	}

	/**
	 * Fields are filled in the order the policy nests: policy data, validity section, signature
	 * rules, certificate and timestamp validation, and algorithm restrictions, followed by the
	 * profile-dependent optional attributes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		this.padrao = Padrao.CADES;
		ASN1Primitive asn1Primitive;
		try {
			asn1Primitive = ASN1Primitive.fromByteArray(this.bytesPolitica);
			ASN1Sequence politicaASN1Sequence = (ASN1Sequence) asn1Primitive;
			if (!(asn1Primitive instanceof ASN1Sequence)) {
				throw new IllegalArgumentException(MensagensCadesBundle.getMensagensCades()
						.getString("excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { asn1Primitive.getClass().toString() })); //$NON-NLS-1$
			}
			ASN1Sequence object = (ASN1Sequence) asn1Primitive;
			// EstruturaPolitica splits the sequence into policy data, hash algorithm and hash
			// value. The algorithm OID is mapped to an AlgoritmoHash, and the stored hash octets
			// are kept unchanged.
			EstruturaPolitica politica = new EstruturaPolitica(object);
			DadosPolitica dadosPolitica = politica.dadosPolitica;
			AlgoritmoHash algoritmo = AlgoritmoHash.getAlgoritmo(politica.algoritmo.getAlgorithm().getId());
			this.algoritmoHashPolitica = algoritmo;
			this.hashPoltica = politica.hash.getOctets();
			this.emissorPolitica = dadosPolitica.emissor;
			this.oid = dadosPolitica.oid.getId();
			// The profile is derived from the policy OID through IdentificadorPolitica. It selects
			// which optional attributes the switch below adds.
			IdentificadorPolitica identificador = IdentificadorPolitica.getIdentificador(this.oid);
			this.perfil = identificador.getPerfil();
			this.versao = decodificarVersao();
			this.dataEmissao = dadosPolitica.data.getDate();
			SecaoPolitica secao = dadosPolitica.secao;
			PeriodoValidade validade = secao.validade;
			this.dataInicioValidade = validade.inicio.getDate();
			ASN1GeneralizedTime fim = validade.fim;
			// The end of validity is optional. When it is absent, dataFimValidade keeps whatever
			// value it had before.
			if (fim != null) {
				this.dataFimValidade = fim.getDate();
			}
			RegrasValidacao regras = secao.regras;
			RegrasAssinatura regrasAssinatura = regras.regrasAssinatura;
			AtributosPolitica atributos = regrasAssinatura.atributos;
			// The attached flag is only overwritten when the policy carries it. Otherwise the
			// inherited value stays.
			if (atributos.assinaturaAttached != null) {
				this.assinaturaAttached = atributos.assinaturaAttached.isTrue();
			}
			// Signed and unsigned required attributes are kept in separate lists and are also
			// appended to atributosObrigatorios, so that collection holds both groups.
			this.atributosAssinadosObrigatorios = (toOidStrings(atributos.atributosAssinados.lista));
			this.atributosObrigatorios.addAll(this.atributosAssinadosObrigatorios);
			this.atributosNaoAssinadosObrigatorios = (toOidStrings(atributos.atributosNaoAssinados.lista));
			this.atributosObrigatorios.addAll(this.atributosNaoAssinadosObrigatorios);

			ASN1Enumerated enumReferencia = atributos.referenciaEnum;
			// The ASN.1 enumerated value indexes the Java enum by ordinal, so 0 picks the first
			// constant and 2 the third. A value past the enum's size throws, and the catch below
			// wraps it. InformacaoCertificado uses the same mapping.
			this.referenciaCertificado = ReferenciaCertificado.values()[enumReferencia.getValue().intValue()];
			ASN1Enumerated enumInformacao = atributos.informacaoEnum;
			this.informacaoCertificado = InformacaoCertificado.values()[enumInformacao.getValue().intValue()];

			AtributosVerificador verificador = regrasAssinatura.verificador.verificador;
			// Attributes required of the verifier are set only when the policy defines them.
			if (verificador != null) {
				this.atributosNaoAssinadosObrigatoriosVerificador = (toOidStrings(verificador.lista));
			}
			ValidacaoCertificados validacaoCertificados = regras.validacaoCertificados;
			// Signer trust anchors and revocation requirements are read unconditionally. The
			// timestamp counterparts below are each optional.
			this.raizesConfiaveis = parseAncorasConfiaveis(validacaoCertificados.ancoras);
			this.requisitoRevogacaoCertificado = parseRequisitoRevogacao(validacaoCertificados.requisito);
			ValidacaoCarimbo validacaoCarimbo = regras.validacaoCarimbo;
			// When timestamp validation or either of its parts is missing, raizesConfiaveisCarimbo
			// and requisitoRevocacaoCertificadoCarimbo keep their prior values.
			if (validacaoCarimbo != null) {
				ListaAncoras ancorasCarimbo = validacaoCarimbo.ancoras;
				if (ancorasCarimbo != null) {
					this.raizesConfiaveisCarimbo = (parseAncorasConfiaveis(ancorasCarimbo));
				}
				RequisitoRevogacao requisitoCarimbo = validacaoCarimbo.requisito;
				if (requisitoCarimbo != null) {
					this.requisitoRevocacaoCertificadoCarimbo = (parseRequisitoRevogacao(requisitoCarimbo));
				}
			}
			RestricoesAlgoritmos restricoes = regras.restricoes;
			if (restricoes.lista != null) {
				loadRestrictedAlgorithms(restricoes);
			}
			// This must follow loadRestrictedAlgorithms, because it iterates over
			// algoritmosRestritos to decide which hash algorithms to compute.
			computeRestrictedHashes(politicaASN1Sequence);
			// Atributos opcionais do padrão CAdES
			this.atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern()); // 'Signing time attribute; Reference: PKCS#9 and RFC 3852.'
			this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern()); // 'Content hints attribute; Reference and object identifier: RFC 2634'
			this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern()); // 'Commitment Type Indication.'
			this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern()); // 'Signer attribute.'

			// Each profile widens the optional set. ADRC adds the archive timestamp. ADRV adds
			// certificate and revocation values plus the archive timestamp. ADRT and ADRB add
			// references and values and the ESC timestamp, and ADRB also adds the signature
			// timestamp. ADRA adds only the signature and ESC timestamps.
			switch (this.perfil) {
			case ADRC:
				this.atributosOpcionais.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());

				break;
			case ADRV:
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
				this.atributosOpcionais.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());
				break;
			case ADRT:
				addValidationAttributes();
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
				this.atributosOpcionais.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());
				break;
			case ADRB:
				addValidationAttributes();
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
				this.atributosOpcionais.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());
				break;
			case ADRA:
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
				this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
				break;
			default:

				break;
			}

		} catch (Exception e) {
			// Every failure, including the ordinal lookups and casts above, ends here and is
			// rethrown under the message key excecao.signer.cades.estrutura.politica.
			e.printStackTrace();
			throw new ExcecaoPoliticaAssinatura("excecao.signer.cades.estrutura.politica", e, new Object[0]); //$NON-NLS-1$
		}

	}

	/**
	 * <p>
	 * Método que calcula, para cada algoritmo restrito da política, o hash dos
	 * dois primeiros elementos da estrutura da política. Falhas são ignoradas.
	 * </p>
	 *
	 * @param politicaASN1Sequence estrutura ASN.1 da política
	 */
	private void computeRestrictedHashes(ASN1Sequence politicaASN1Sequence) {
		try {
			// Elements 0 and 1 are DER-encoded and concatenated. For example, encodings of 10 and
			// 20 bytes give a 30-byte buffer, with the second encoding starting at offset 10.
			byte[] doc1 = politicaASN1Sequence.getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
			byte[] doc2 = politicaASN1Sequence.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER);
			byte[] inputBuff = new byte[doc1.length + doc2.length];
			System.arraycopy(doc1, 0, inputBuff, 0, doc1.length);
			System.arraycopy(doc2, 0, inputBuff, doc1.length, doc2.length);
			// Results are keyed by hash algorithm, so two restricted suites that share a hash
			// write the same entry with identical bytes.
			for (SuiteAssinatura restricao : algoritmosRestritos) {
				AlgoritmoHash algoritmo = restricao.getAlgoritmoAssinatura().getAlgoritmoHash();
				byte[] hash = X509Util.calcularHash(algoritmo, inputBuff);
				this.hashesCalculados.put(algoritmo, hash);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * <p>
	 * Método que adiciona à lista de atributos opcionais (atributosOpcionais) os
	 * atributos de referências e valores de certificados e de revogação.
	 * </p>
	 *
	 */
	private void addValidationAttributes() {
		// Shared by the ADRT and ADRB profiles: certificate and revocation references plus
		// certificate and revocation values.
		this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
		this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
		this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
	}

	/**
	 * <p>
	 * Método que carrega lista de algoritmos compatíveis com a política.
	 * </p>
	 *
	 */
	private void loadRestrictedAlgorithms(RestricoesAlgoritmos restricoes) {
		// Builds a new list in policy order and replaces algoritmosRestritos with it. Each entry
		// pairs the signature algorithm resolved from its OID with an optional key size.
		ListaAlgoritmos lista = restricoes.lista;
		if (lista != null) {
			List<AlgoritmoRestrito> algoritmos = lista.algoritmos;
			List<SuiteAssinatura> restricoesLista = new ArrayList<SuiteAssinatura>();
			for (AlgoritmoRestrito algoritmoRestrito : algoritmos) {
				ASN1ObjectIdentifier oidAlgoritmo = algoritmoRestrito.oid;
				SuiteAssinatura restricao = new SuiteAssinatura();
				restricao.setAlgoritmoAssinatura(AlgoritmoAssinatura.getAlgoritmo(oidAlgoritmo.getId()));
				ASN1Integer tamanho = algoritmoRestrito.tamanho;
				// The key size is set only when the policy gives one. Otherwise SuiteAssinatura
				// keeps its own default.
				if (tamanho != null) {
					restricao.setTamanhoChave(tamanho.getValue());
				}
				restricoesLista.add(restricao);
			}
			this.algoritmosRestritos = restricoesLista;
		}

	}

	/**
	 * <p>
	 * Método que carrega requisito de revogação para validação de certificado
	 * </p>
	 *
	 */
	private static RequisitoRevogacaoCertificado parseRequisitoRevogacao(RequisitoRevogacao requisito) {
		// The end-entity requirement is mandatory and mapped by ordinal. The authority requirement
		// is filled only when present and is otherwise left unset on the result.
		ASN1Enumerated entidadeFinal = requisito.entidadeFinal.valor;
		RequisitoRevogacaoCertificado requisitoCertificado = new RequisitoRevogacaoCertificado();
		requisitoCertificado.setRequisitoRevogacaoEntidadeFinal(
				VerificacaoEstadoRevogacao.values()[entidadeFinal.getValue().intValue()]);
		RevogacaoAutoridade autoridade = requisito.autoridade;
		if (autoridade != null) {
			ASN1Enumerated valorAutoridade = autoridade.valor;
			requisitoCertificado.setRequisitoRevogacaoAutoridadeCertificado(
					VerificacaoEstadoRevogacao.values()[valorAutoridade.getValue().intValue()]);
		}
		return requisitoCertificado;
	}

	/**
	 * <p>
	 * Método que retorna lista de âncoras confiaveis contida na política
	 * </p>
	 *
	 */
	private static List<AncoraConfiavel> parseAncorasConfiaveis(ListaAncoras ancoras) {
		// An anchor whose certificate fails to decode is skipped. For example, three anchors with
		// one bad certificate yield two entries.
		List<AncoraCertificado> ancorasPolitica = ancoras.ancoras;
		List<AncoraConfiavel> ancorasConfiaveis = new ArrayList<AncoraConfiavel>();
		for (AncoraCertificado ancora : ancorasPolitica) {
			try {
				AncoraConfiavel politica = new AncoraConfiavel();
				X509Certificado certificado = new X509Certificado(ancora.certificado);
				politica.setCertificadoRaiz(certificado);
				PoliticasAceitas politicas = ancora.politicas;
				if (politicas != null) {
					// Accepted certificate policies are attached only when the anchor lists them.
					politica.setPoliticasCertificadoAceitas(toOidStrings(politicas.oids));
				}
				ancorasConfiaveis.add(politica);
			} catch (ExcecaoCertificado e) {
			}
		}
		return ancorasConfiaveis;
	}

	/**
	 * <p>
	 * Método que transforma uma lista de ASN.1 Id para uma lista de String
	 * </p>
	 *
	 */
	private static List<String> toOidStrings(List<ASN1ObjectIdentifier> oids) {
		// Null or empty input yields a new empty list, never null, so callers can addAll or store
		// it directly.
		if (oids == null || oids.isEmpty()) {
			return new ArrayList<String>();
		}
		List<String> lista = new ArrayList<String>();
		for (ASN1ObjectIdentifier oid : oids) {
			// Each OID is stored as an interned dotted string, so equal OIDs share one String
			// instance.
			lista.add(oid.getId().intern());
		}
		return lista;
	}

}
