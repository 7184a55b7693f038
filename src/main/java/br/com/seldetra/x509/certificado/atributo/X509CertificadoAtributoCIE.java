/*
 * Reads student identity data out of an attribute certificate. Both constructors let the parent
 * load the certificate, then decode the parent's atributos bytes as a DER sequence of (OID, set)
 * pairs. The two recognised OIDs send the first string of their set to fixed-width parsers, which
 * slice it into fields and raise a flag. isCIE needs both flags plus a holder linked by subject,
 * and equality and hashing use only the parent's hash bytes.
 */
package br.com.seldetra.x509.certificado.atributo;

import br.com.seldetra.x509.certificado.atributo.excecoes.ExcecaoCertificadoAtributo;
import br.com.seldetra.x509.util.Mensagens;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;

public class X509CertificadoAtributoCIE extends X509CertificadoAtributo {

	private String dataNascimento;

	private String cpf;

	private String matricula;

	private String rg;

	private String orgaoExpedidor;

	private String ufRg;

	/**
	 * Set only when the identification string is non-empty; together with temDadosProfissionais it
	 * decides isCIE.
	 */
	private boolean temDadosIdentificacao;

	private String instituicaoEnsino;

	private String grauEscolaridade;

	private String curso;

	private String municipio;

	private String ufMunicipio;

	private boolean temDadosProfissionais;

	/**
	 * Construtor a partir do token de leitura de um atributo CIE.
	 * 
	 * @param is
	 *            Entrada correspondent ao token leitura de um atributo CIE.
	 * @throws ExcecaoCertificadoAtributo
	 *             Caso ocorra algum problema no procissamento do token.
	 */
	public X509CertificadoAtributoCIE(final InputStream is) throws ExcecaoCertificadoAtributo {
		// Must follow super, because parsing reads atributos, which the parent fills.
		super(is);
		obterNomeAlgoritmoAssinatura();
	}

	public X509CertificadoAtributoCIE(final X509CertificadoAtributo certificadoAtributo)
			throws ExcecaoCertificadoAtributo {
		super(certificadoAtributo);
		obterNomeAlgoritmoAssinatura();
	}

	public String getDataNascimento() {
		return dataNascimento;
	}

	public String getCPF() {
		return cpf;
	}

	public String getMatricula() {
		return matricula;
	}

	public String getRG() {
		return rg;
	}

	public String getOrgaoExpedidor() {
		return orgaoExpedidor;
	}

	public String getUFRG() {
		return ufRg;
	}

	public String getInstituicaoEnsino() {
		return instituicaoEnsino;
	}

	public String getGrauEscolaridade() {
		return grauEscolaridade;
	}

	public String getCurso() {
		return curso;
	}

	public String getMunicipio() {
		return municipio;
	}

	public String getUFMunicipio() {
		return ufMunicipio;
	}

	/**
	 * Informa se este atributo de certificado representa um CIE.
	 * 
	 * @return True caso o certificado represente um CIE, false caso contrário.
	 */
	public boolean isCIE() {
		// titular comes from the parent; if its link kind was never set, getTipoTitular returns
		// null and this is false.
		return temDadosIdentificacao && temDadosProfissionais
				&& titular.getTipoTitular() == TipoVinculoCertificadoAtributo.SUBJECT;
	}

	/**
	 * Obtém os dados do {@link X509CertificadoAtributoCIE} após montar a estrutura esperada de dados do ASN.1
	 * 
	 * @throws ExcecaoCertificadoAtributo
	 */
	private void obterNomeAlgoritmoAssinatura() throws ExcecaoCertificadoAtributo {
		ASN1InputStream asn1is = null;
		ASN1Sequence der = null;
		try {
			asn1is = new ASN1InputStream(atributos);
			// The cast assumes the top-level object is a SEQUENCE; any other type throws
			// ClassCastException, which is not wrapped in ExcecaoCertificadoAtributo.
			der = (ASN1Sequence) asn1is.readObject();
		} catch (IOException e) {
			throw new ExcecaoCertificadoAtributo(
					Mensagens.getInstance().getString("excecao.x509.certificado.atributo.cie.leitura"),
					"excecao.x509.certificado.atributo.cie.leitura", e);
		} finally {
			IOUtils.closeQuietly(asn1is);
		}
		// Each element must be a SEQUENCE of an OID then a SET. Unknown OIDs are skipped, and a
		// repeated OID overwrites the fields read earlier.
		for (int i = 0; i < der.size(); i++) {
			final ASN1Sequence dersEncapsulated = (ASN1Sequence) der.getObjectAt(i);
			final ASN1ObjectIdentifier objId = (ASN1ObjectIdentifier) dersEncapsulated.getObjectAt(0);
			final ASN1Set derset = (ASN1Set) dersEncapsulated.getObjectAt(1);
			if ("2.16.76.1.10.1".equals(objId.getId())) {
				// CIE dados de identificacao
				lerDadosIdentificacao(derset);
			} else if ("2.16.76.1.10.2".equals(objId.getId())) {
				// CIE vinculo profissional
				lerDadosProfissionais(derset);
			}
		}
	}

	/**
	 * Fixed layout: chars 0-7 birth date, 8-18 CPF, 19-33 matricula, 34-48 RG. Anything past 49
	 * ends in a two-letter state, with the issuing body before it. E.g. a 60-char string gives
	 * orgaoExpedidor from chars 49-57 and ufRg from 58-59. A non-empty string shorter than 49
	 * throws StringIndexOutOfBoundsException.
	 */
	private void lerDadosIdentificacao(final ASN1Set derset) {
		final ASN1String dataString = (ASN1String) derset.getObjectAt(0);
		final String encapsulated = dataString.getString();
		if (!encapsulated.isEmpty()) {
			temDadosIdentificacao = true;
			this.dataNascimento = encapsulated.substring(0, 8);
			this.cpf = encapsulated.substring(8, 19);
			this.matricula = encapsulated.substring(19, 34);
			this.rg = encapsulated.substring(34, 49);
			// With exactly 49 chars, orgaoExpedidor and ufRg stay null.
			if (encapsulated.length() > 49) {
				orgaoExpedidor = encapsulated.substring(49, encapsulated.length() - 2);
				ufRg = encapsulated.substring(encapsulated.length() - 2);
			}
		}
	}

	/**
	 * Layout: 0-39 institution, 40-54 level, 55-84 course, then the municipality up to the last
	 * two chars, which are the state, so at least 87 chars are needed. E.g. length 100 gives
	 * municipio from chars 85-97 and ufMunicipio from 98-99. Only curso is trimmed; the other
	 * fields keep any padding.
	 */
	private void lerDadosProfissionais(final ASN1Set derset) {
		final ASN1String dataString = (ASN1String) derset.getObjectAt(0);
		final String encapsulated = dataString.getString();
		if (!encapsulated.isEmpty()) {
			temDadosProfissionais = true;
			instituicaoEnsino = encapsulated.substring(0, 40);
			grauEscolaridade = encapsulated.substring(40, 55);
			curso = encapsulated.substring(55, 85).trim();
			municipio = encapsulated.substring(85, encapsulated.length() - 2);
			ufMunicipio = encapsulated.substring(encapsulated.length() - 2);
		}
	}

	/**
	 * Matches equals: both depend only on the hash bytes, so the parsed fields play no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(hash);
		return result;
	}

	@Override
	public boolean equals(final Object object) {
		// instanceof already rejects null; subclass instances can compare equal too.
		if (object != null && object instanceof X509CertificadoAtributoCIE) {
			final X509CertificadoAtributoCIE other = (X509CertificadoAtributoCIE) object;
			return Arrays.equals(this.hash, other.hash);
		}
		return false;
	}
}
