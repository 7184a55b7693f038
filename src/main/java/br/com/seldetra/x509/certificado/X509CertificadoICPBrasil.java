package br.com.seldetra.x509.certificado;

import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoPropositoInvalido;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CertificadoICPBrasil extends X509Certificado {

	/** Debug do x509 */
	protected final static String DEBUG = System.getProperty("br.com.seldetra.debug");
	
	protected static Logger logger = LoggerFactory.getLogger(X509CertificadoICPBrasil.class);
	
	/** Depura as informações do X509 */
	protected static boolean depurar = false;
	
	static {
		// Warnings about parse failures are logged only when the br.com.seldetra.debug property
		// contains "x509" or "all".
		if (DEBUG != null) {
			depurar = DEBUG.indexOf("x509") != -1 || DEBUG.indexOf("all") != -1;
		}
	}
	
	/** Formatador de datas ddMMyyyy */
	public final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
	
	public X509CertificadoICPBrasil() {
		super();
		this.cpf = null;
		this.cnpj = null;
		this.email = null;
	}
	
	/**
	 * Cria uma instãncia do X509 Certificate através de um X509Certificado.
	 *  
	 * @param x509Certificado
	 * @throws ExcecaoCertificado 
	 */
	public X509CertificadoICPBrasil(X509Certificado x509Certificado) throws ExcecaoCertificado {
		super(x509Certificado);
	}
	
	/**
	 * Cria uma instãncia do X509 Certificate através de um X509Certificado.
	 *  
	 * @param x509Certificado
	 * @param cadeiaCertificados
	 * @throws ExcecaoCertificado 
	 */
	public X509CertificadoICPBrasil(X509Certificado x509Certificado, String cadeiaCertificados) throws ExcecaoCertificado {
		super(x509Certificado, cadeiaCertificados);
	}

	
	/**
	 * Cria uma instãncia de um certificado ICP Brasil.
	 *  
	 * @param certificate O certificado necessário para a criação de um X509Certificado que possa utilizar a ICP Brasil
	 * @throws ExcecaoCertificado
	 */
	public X509CertificadoICPBrasil(Certificate certificate) throws ExcecaoCertificado {
		super(certificate);
	}
	
	/**
	 * Cria uma instãncia de um certificado ICP Brasil.
	 *  
	 * @param certificate O certificado necessário para a criação de um X509Certificado que possa utilizar a ICP Brasil
	 * @param cadeiaCertificados
	 * @throws ExcecaoCertificado
	 */
	public X509CertificadoICPBrasil(Certificate certificate, String cadeiaCertificados) throws ExcecaoCertificado {
		super(certificate, cadeiaCertificados);
	}
	
	public X509CertificadoICPBrasil(InputStream inputStream) throws ExcecaoCertificado {
		super(inputStream);
	}
	
	public X509CertificadoICPBrasil(InputStream inputStream, String cadeiaCertificados) throws ExcecaoCertificado {
		super(inputStream, cadeiaCertificados);
	}
	
	public X509CertificadoICPBrasil(String arquivo) throws ExcecaoX509 {
		super(arquivo);
	}
	
	public X509CertificadoICPBrasil(String arquivo, String cadeiaCertificados) throws ExcecaoX509 {
		super(arquivo, cadeiaCertificados);
	}

	/** {@inheritDoc} */
	@Override
	protected void setX509Certificate(X509Certificate x509Certificate, String cadeiaCertificados) {
		super.setX509Certificate(x509Certificate, cadeiaCertificados);
		this.ceipf = null;
		this.ceipj = null;
		this.cnpj = null;
		this.cpf = null;
		this.dataNascimento = null;
		this.pessoaJuridica = false;
		this.pessoaFisica = false;
		this.email = null;
		this.municipioEleitoral = null;
		this.nis = null;
		this.nomeResponsavel = null;
		this.orgaoExpedidor = null;
		this.rg = null;
		this.secaoEleitoral = null;
		this.tituloEleitor = null;
		this.ufEleitoral = null;
		this.ufOrgaoExpedidor = null;
		this.zonaEleitoral = null;
		this.ric = null;
		this.estadoSeccionalOab = null;
		this.numeroRegistroOab = null;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Certificado:\n");
		sb.append("\tHash: ");
		sb.append(super.getHashCertificadoString(AlgoritmoHash.SHA1));
		sb.append("\n");
		sb.append("\tCPF: ");
		sb.append(this.getCPF());
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Retorna o CPF contido no certificado.
	 * Caso não exista, retornará null.
	 * 
	 * @return O número do CPF
	 */
	public String getCPF() {
		// The first getter call parses the subject alternative name once. Later calls return the
		// cached fields.
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.cpf;
	}
	
	/**
	 * Retorna o CNPJ do titular do certificado. Caso não exista, 
	 * retornará null.
	 * 
	 * @return O número do CNPJ
	 */
	public String getCNPJ() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.cnpj;
	}
	
	/**
	 * Retorna (se houver) o endereço de e-mail do titular 
	 * deste certificado.
	 * 
	 * @return (String) O e-mail.
	 */
	public String getEmail() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.email;
	}
	
	/**
	 * Retorna o nome do Responsável pelo certificado.
	 * @return (String) O nome do responsável.
	 */
	public String getNomeResponsavel() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.nomeResponsavel;
	}
	
	/**
	 * Retorna o nome empresarial do certificado de equipamento.
	 */
	public String getNomeEmpresarialPJ() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return nomeEmpresarialPj;
	}
	
	/**
	 * Informa se é um certificado e-CPF.
	 * 
	 * e-CPF is a specification for an electronic certificate to verify the identity of 
	 * Brazilian individuals requesting certificate issuance.
	 *
	 * @return <ul><li>true  - Se for um e-CPF</li>
	 * 		   <li>false - Caso não seja um e-CPF</li></ul>
	 */
	public boolean isPessoaFisica() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.pessoaFisica;
	}
	
	/**
	 * Informa se é um certificado e-CNPJ.
	 * 
	 * e-CNPJ is a specification for an electronic certificate to verify the identity of 
	 * Brazilian corporates requesting certificate issuance. 
	 *
	 * @return <ul><li>true  - Se for um e-CNPJ</li>
	 * 		   <li>false - Caso não seja um e-CNPJ</li></ul>
	 */
	public boolean isPessoaJuridica() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.pessoaJuridica;
	}
	
	/**
	 * Informa se é um certificado de equipamento
	 * @return <ul><li>true  - Se for um certificado de equipamento</li>
	 * 		   <li>false - Caso não seja</li></ul>
	 */
	public boolean isEquipamento() {
		if (!this.equipmentLoaded) {
			this.carregarEquipamento();
		}
		return this.equipamento;
	}
	
	/** Carrega as informações de equipamento ICP Brasil */
	private void carregarEquipamento() {
		ASN1InputStream asn1InputStream1 = null;
		ASN1InputStream asn1InputStream2 = null;
		try {
			byte[] octets = this.getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId());
			asn1InputStream1 = new ASN1InputStream(octets);
			DEROctetString derOctetString = (DEROctetString) asn1InputStream1.readObject();
			IOUtils.closeQuietly(asn1InputStream1);asn1InputStream1 = null;
			asn1InputStream2 = new ASN1InputStream(derOctetString.getOctets());
			GeneralNames generalNames = GeneralNames.getInstance(asn1InputStream2.readObject());
			GeneralName[] names = generalNames.getNames();
			for (int i=0; i<names.length; i++) {
				GeneralName generalName = names[i];
				if (generalName.getTagNo() == GeneralName.otherName) {
					ASN1Sequence derSequence = (ASN1Sequence) generalName.getName();
					DERObjectIdentifier oid = (DERObjectIdentifier)derSequence.getObjectAt(0);
					DERTaggedObject derTaggedObject = (DERTaggedObject)derSequence.getObjectAt(1);
					ASN1Primitive derObject = derTaggedObject.getObject();
					String valor = null;
					if (derObject instanceof DEROctetString) {
						DEROctetString octetString = (DEROctetString)derObject;
						// new String(byte[]) decodes with the platform default charset. Only
						// UTF8String values are decoded through their own type.
						valor = new String(octetString.getOctets());
					}
					else if (derObject instanceof DERPrintableString) {
						DERPrintableString printableString = (DERPrintableString)derObject;
						valor = new String(printableString.getOctets());
					}
					else if (derObject instanceof DERUTF8String) {
						DERUTF8String utf8String = (DERUTF8String)derObject;
						valor = utf8String.getString();
					}
					// Only this OID matters here. Values of other tag-0 names are decoded but
					// discarded.
					if (oid.getId().equals("2.16.76.1.3.8")) {
						this.definirEquipamento();
						this.nomeEmpresarialPj = valor;
					}
				}
			}
		}
		catch (Exception e) {
			if (depurar) {	
				logger.warn("Erro ao extrair exten\u00e7\u00f5es ICP-Brasil!", e);
			}
		}
		finally { 
			IOUtils.closeQuietly(asn1InputStream1);
			IOUtils.closeQuietly(asn1InputStream2);
		}
		// This is set even when parsing failed, so isEquipamento parses at most once and otherwise
		// returns the last result.
		this.equipmentLoaded = true;
	}
	
	/**
	 * Data de Nascimento contida no certificado. 
	 * Caso não exista, retornará null.
	 * 
	 * @return Data de Nascimento.
	 */
	public Date getDataNascimento() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.dataNascimento;
	}
	
	/**
	 * Número de Identificação Social (NIS) contido no certificado. 
	 * Caso não exista, retornará null.
	 * 
	 * @return NIS
	 */
	public String getNIS() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.nis;
	}
	
	/**
	 * Retorna o RG contido no certificado.
	 * Caso não exista, retornará null.
	 * 
	 * @return RG
	 */
	public String getRG() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.rg;
	}
	
	/**
	 * Órgão Expedidor do RG contido no certificado. 
	 * Caso não exista, retornará null.
	 * 
	 * @return Órgão Expedidor.
	 */
	public String getOrgaoExpedidor() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.orgaoExpedidor;
	}
	
	/**
	 * Estado emissor do RG contido no certificado. 
	 * Caso não exista, retornará null.
	 * 
	 * @return Estado emissor.
	 */
	public String getUfOrgaoExpedidor() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.ufOrgaoExpedidor;
	}

	/**
	 * Número CEI de pessoa física contido no certificado.
	 * 
	 * Caso não tenha este tipo de dado, será retornado null.
	 * 
	 * @return Número do CEI-PF.
	 */
	public String getCEIPF() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.ceipf;
	}
	
	/**
	 * Número CEI de pessoa jurídica contido no certificado.
	 * 
	 * Caso não tenha este tipo de dado, será retornado null.
	 * 
	 * @return Número do CEI-PJ.
	 */
	public String getCEIPJ() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.ceipj;
	}
	
	/**
	 * Retorna o Título de Eleitor do titular do certificado.
	 * Caso não exista, retornará null.
	 * 
	 * @return Título de Eleitor.
	 */
	public String getTituloDeEleitor() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.tituloEleitor;
	}
	
	/** 
	 * Retorna a Zona Eleitoral do Título de Eleitor do titular do certificado.
	 * Caso não exista, retornará null.
	 * 
	 * @return Zona Eleitoral
	 */
	public String getZonaEleitoral() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.zonaEleitoral;
	}
	
	/**
	 * Retorna a Seção Eleitoral do Título de Eleitor do titular do certificado.
	 * Caso não exista, retornará null.
	 * 
	 * @return Seção Eleitoral
	 */
	public String getSecaoEleitoral() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.secaoEleitoral;
	}
	
	/**
	 * Retorna o Município Eleitoral do Título de Eleitor do titular do certificado. 
	 * Caso não exista, retornará null.
	 * 
	 * @return Município Eleitoral.
	 */
	public String getMunicipioEleitoral() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.municipioEleitoral;
	}
	
	/**
	 * Retorna o Estado Eleitoral do Título de Eleitor do titular do certificado.
	 * Caso não exista, retornará null.
	 * 
	 * @return Estado Eleitoral.
	 */
	public String getUfEleitoral() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.ufEleitoral;
	}
	
	/**
	 * Informação do número de Registro SINCOR. Retorna null caso não tenha registro SINCOR.
	 * 
	 * @return Número do Registro SINCOR. 
	 */
	public String getNumeroRegistroSINCOR() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.numeroRegistroSincor;
	}

	/**
	 * Informa número de registro OAB, caso o certificado tenha sido emitido pela prerrogativa da 
	 * carteira OAB.
	 * 
	 * @return O número do registro da OAB.
	 */
	public String getNumeroRegistroOAB() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.numeroRegistroOab;
	}
	
	/**
	 * Informa o Estado Seccional do registro OAB, caso o certificado tenha 
	 * sido emitido pela prerrogativa da carteira OAB.
	 * 
	 * @return Estado Seccional do registro OAB.
	 */
	public String getEstadoSeccionalOAB() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.estadoSeccionalOab;
	}
	
	/**
	 * Retorna o RIC contido no certificado, ou null caso não exista.
	 */
	public String getRIC() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.ric;
	}
	
	/**
	 * Informa se o certificado atende o proposito de um certificado da ICP de um eEA
	 * de pessoa jurídica. Caso o proposito seja inválido para eEA, lançará exceção.
	 * @param exigeEea
	 * @throws ExcecaoCertificadoPropositoInvalido Se o certificado não atender o proposito. 
	 */
	public void atendePropositoEEA(boolean exigeEea) throws ExcecaoCertificadoPropositoInvalido  {
		// This reads the fields directly rather than through the getters. When exigeEea is true,
		// the extensions are loaded first if no getter has loaded them yet. When exigeEea is
		// false, only the end-entity check applies.
		boolean hasErros = false;
		if (exigeEea) {
			if (!this.extensoesCarregadas) {
				this.carregarExtensoes();
			}
			hasErros = (this.nomeResponsavel == null || this.cnpj == null || this.ceipj == null);
			if (this.cpf == null || hasErros) {
				throw new ExcecaoCertificadoPropositoInvalido("Certificado não atende o propósito de EEA. Certificado não é eCNPJ"); 
			} 
			if (this.getTipoCertificado() != X509Tipo.A3 && this.getTipoCertificado() != X509Tipo.A4) {
				throw new ExcecaoCertificadoPropositoInvalido("Certificado não atende o propósito de EEA. Certificado não é A3 e nem A4");
			}
		} 
		// This runs whatever the value of exigeEea is. A certificate with CA basic constraints, or
		// one that is not an end entity, is always rejected.
		if (this.isRestricoesBasicasCA() || !this.isEntidadeFinal()) {
			throw new ExcecaoCertificadoPropositoInvalido("Certificado não atende o propósito de EEA. Certificado não é uma entidade final.");
		}
		
	}
	
	/**
	 * Like the other getters, this and the next three load the extensions on first use.
	 */
	public boolean isACFeSAT() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.acfeSat;
	}
	
	public String getNumeroSerieEquipamento() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.numeroSerieEquipamento;
	}
	
	public String getInscricaoEstadualPJ() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.inscricaoEstadualPj;
	}
	
	public String getInscricaoMunicipalPJ() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.inscricaoMunicipalPj;
	}
	
	/**
	 * Nome social do responsável pelo certificado (Quando optado)
	 */
	public String getNomeSocial() {
		if (!this.extensoesCarregadas) {
			this.carregarExtensoes();
		}
		return this.nomeSocial;
	}
	
	private void verificarECNPJ() throws ExcecaoCertificadoPropositoInvalido  {
		boolean hasErros = (this.nomeResponsavel == null || this.cnpj == null || this.ceipj == null);
		if (this.cpf == null || hasErros) {
			throw new ExcecaoCertificadoPropositoInvalido("Certificado não atende o propósito de EEA. Certificado não é eCNPJ"); 
		}
	}
	
	private void verificarEntidadeFinal() throws ExcecaoCertificadoPropositoInvalido  {
		if (this.isRestricoesBasicasCA() || !this.isEntidadeFinal()) {
			throw new ExcecaoCertificadoPropositoInvalido("Certificado não atende o propósito de EEA. Certificado não é uma entidade final.");
		}
	}
	
	private void verificarTipoA3OuA4() throws ExcecaoCertificadoPropositoInvalido  {
		if (this.getTipoCertificado() != X509Tipo.A3 && this.getTipoCertificado() != X509Tipo.A4) {
			throw new ExcecaoCertificadoPropositoInvalido("Certificado não atende o propósito de EEA. Certificado não é A3 e nem A4");
		}
	}

	@Override
	public int hashCode() {
		return 31 + Arrays.hashCode(this.getHashCertificado(AlgoritmoHash.SHA1));
	}

	/**
	 * Two instances are equal when their SHA-1 certificate hashes match. hashCode uses the same
	 * bytes so that it stays consistent with equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof X509CertificadoICPBrasil) {
			X509CertificadoICPBrasil outro = (X509CertificadoICPBrasil) o;
			return Arrays.equals(this.getHashCertificado(AlgoritmoHash.SHA1), outro.getHashCertificado(AlgoritmoHash.SHA1));
		}
		return false;
	}

	/** Indica se as extensões ICP-Brasil já foram carregadas */
	private boolean extensoesCarregadas = false;
	
	private void limparDados() {
		this.ceipf = null;
		this.ceipj = null;
		this.cnpj = null;
		this.cpf = null;
		this.dataNascimento = null;
		this.pessoaJuridica = false;
		this.pessoaFisica = false;
		this.email = null;
		this.municipioEleitoral = null;
		this.nis = null;
		this.nomeResponsavel = null;
		this.orgaoExpedidor = null;
		this.rg = null;
		this.secaoEleitoral = null;
		this.tituloEleitor = null;
		this.ufEleitoral = null;
		this.ufOrgaoExpedidor = null;
		this.zonaEleitoral = null;
		this.ric = null;
		this.estadoSeccionalOab = null;
		this.numeroRegistroOab = null;
	}
	
	/** Carrega os dados ICP-Brasil do nome alternativo do titular */
	private void carregarExtensoes() {
		ASN1InputStream asn1InputStream1 = null;
		ASN1InputStream asn1InputStream2 = null;
		try {
			// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
			// decoded twice: once to unwrap the octets and once to read the GeneralNames sequence.
			// When the certificate has no such extension, the null array makes the stream
			// constructor throw. The outer catch then leaves every field null.
			byte[] octets = this.getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId());
			asn1InputStream1 = new ASN1InputStream(octets);
			DEROctetString derOctetString = (DEROctetString) asn1InputStream1.readObject();
			IOUtils.closeQuietly(asn1InputStream1);asn1InputStream1 = null;
			asn1InputStream2 = new ASN1InputStream(derOctetString.getOctets());
			GeneralNames generalNames = GeneralNames.getInstance(asn1InputStream2.readObject());
			GeneralName[] names = generalNames.getNames();
			String valor = null;
			for (int i=0; i<names.length; i++) {
				GeneralName generalName = names[i];
				// Each name is parsed in its own try, so one malformed or short entry is skipped
				// silently and the remaining names are still read.
				try {
					if (generalName.getTagNo() == GeneralName.otherName) {
						ASN1Sequence derSequence = (ASN1Sequence) generalName.getName();
						DERObjectIdentifier oid = (DERObjectIdentifier)derSequence.getObjectAt(0);
						DERTaggedObject derTaggedObject = (DERTaggedObject)derSequence.getObjectAt(1);
						ASN1Primitive derObject = derTaggedObject.getObject();
						if (derObject instanceof DEROctetString) {
							DEROctetString octetString = (DEROctetString)derObject;
							valor = new String(octetString.getOctets());
						}
						else if (derObject instanceof DERPrintableString) {
							DERPrintableString printableString = (DERPrintableString)derObject;
							valor = new String(printableString.getOctets());
						}
						else if (derObject instanceof DERUTF8String) {
							DERUTF8String utf8String = (DERUTF8String)derObject;
							valor = utf8String.getString();
						}
						else {
							continue;
						}
						boolean isPessoaFisicaOID = oid.getId().equals("2.16.76.1.3.1");
						boolean isPessoaJuridicaOID = oid.getId().equals("2.16.76.1.3.4");
						
						if (isPessoaFisicaOID || isPessoaJuridicaOID) {
							// The value has a fixed layout: characters 0-7 are the ddMMyyyy birth
							// date, 8-18 the CPF, 19-29 the NIS and 30-44 the RG. Any text after
							// position 45 is the RG issuer, whose last two characters are its UF.
							// For example, a 50-character value ending in "SSPSP" gives
							// orgaoExpedidor "SSP" and ufOrgaoExpedidor "SP". A value shorter than
							// 45 characters throws partway through, so the fields assigned before
							// the failing substring keep their values.
							dataNascimento = sdf.parse(valor.substring(0,8));
							cpf = valor.substring(8, 19);
							nis = valor.substring(19, 30);
							rg = valor.substring(30, 45);
							if (valor.length() > 45) { 
								String string = valor.substring(45, valor.length());
								int length2;
								// A remainder of two characters or fewer is taken whole as the UF,
								// and the issuer stays null.
								if ((length2 = string.length()) > 2) {
									ufOrgaoExpedidor = string.substring(length2 - 2, length2);
									orgaoExpedidor = string.substring(0, length2 - 2);
								} else {
									ufOrgaoExpedidor = string;
								}
							}
							if (isPessoaFisicaOID) {
								this.definirPessoaFisica();
							} else if (isPessoaJuridicaOID && !this.isEquipamento()) {
								this.definirPessoaJuridica();
							}
						}
						else if (oid.getId().equals("2.16.76.1.3.6")) {
							ceipf = valor;
						}
						else if (oid.getId().equals("2.16.76.1.3.7")) {
							ceipj = valor;
						}
						else if (oid.getId().equals("2.16.76.1.3.9")) {
							ric = valor;
						}
						else if (oid.getId().equals("2.16.76.1.3.5")) {
							// Electoral layout: characters 0-11 are the título, 12-14 the zona and
							// 15-18 the seção. The trimmed remainder is the município followed by
							// a two-letter UF. For example, a remainder "CAMPINAS SP" becomes
							// municipio "CAMPINAS " and uf "SP".
							tituloEleitor = valor.substring(0, 12);
							zonaEleitoral = valor.substring(12, 15);
							secaoEleitoral = valor.substring(15, 19);
							if (valor.length() > 19) {
								// Only the electoral remainder is trimmed. The RG issuer remainder
								// keeps any padding, which then shifts the two characters taken as
								// its UF.
								String string = valor.substring(19, valor.length()).trim();
								int length2;
								if ((length2 = string.length()) > 2) {
									ufEleitoral = string.substring(length2 - 2, length2);
									municipioEleitoral = string.substring(0, length2 - 2);
								}
								else {
									ufEleitoral = string;
								}
							}
						}
						else if (oid.getId().equals("2.16.76.1.3.3")) {
							cnpj = valor;
						}
						else if (oid.getId().equals("2.16.76.1.3.2")) {
							nomeResponsavel = valor;
						}
						else if (oid.getId().equals("2.16.76.1.4.1.1.1")) {
							numeroRegistroSincor = valor;
						}
						else if (oid.getId().equals("2.16.76.1.4.2.1.1")) {
							// Characters 0-6 are the OAB number and 7-8 the seccional UF. A value
							// shorter than 9 characters throws and is skipped by the per-name
							// catch.
							numeroRegistroOab = valor.substring(0, 7);
							estadoSeccionalOab = valor.substring(7, 9);
						}
						else if (oid.getId().equals("2.16.76.1.3.10")) {
							// valor is null here only when the value had none of the three
							// recognised string types.
							if (valor != null) {								
								this.acfeSat = true;
								// Characters 0-9 are the equipment serial and 10-23 the inscrição
								// estadual. Everything from 24 on is the inscrição municipal.
								this.numeroSerieEquipamento = valor.substring(0, 10); 
								this.inscricaoEstadualPj = valor.substring(10, 24);
								this.inscricaoMunicipalPj = valor.substring(24);
							}
						}
						else if (oid.getId().equals("2.16.76.1.4.3")) {
							if (valor != null) {
								this.nomeSocial = valor;
							}
						}
					} else if (generalName.getTagNo() == GeneralName.rfc822Name) {
						// Tag 1 is the rfc822Name choice of GeneralName, which holds the e-mail.
						// Tag 0 is otherName, an OID plus a tagged value.
						DERIA5String derIa5String = (DERIA5String) generalName.getName();
						email = new String(derIa5String.getOctets());
					}
				} 
				catch (Exception e) { }
            }
		}
		catch (Exception e) {
			if (depurar) {	
				logger.warn("Erro ao extrair exten\u00e7\u00f5es ICP-Brasil!", e);
			}
		}
		finally { 
			IOUtils.closeQuietly(asn1InputStream1);
			IOUtils.closeQuietly(asn1InputStream2);
		}
		// The flag is set even after a failure, so the getters parse at most once per load and
		// never retry a certificate that failed to decode.
		this.extensoesCarregadas = true;
	}
	
	private void definirPessoaFisica() {
		pessoaFisica = true;
		pessoaJuridica = false;
		equipamento = false;
	}
	
	private void definirPessoaJuridica() {
		pessoaFisica = false;
		pessoaJuridica = true;
		equipamento = false;
	}
	
	private void definirEquipamento() {
		pessoaFisica = false;
		pessoaJuridica = false;
		equipamento = true;
	}
	
	/**
	* Informa se é um certificado e-CPF.
	* 
	* e-CPF is a specification for an electronic certificate to verify the identity of 
	* Brazilian individuals requesting certificate issuance.
	*
	* @return <ul><li>true  - Se for um e-CPF</li>
	* 		   <li>false - Caso não seja um e-CPF</li></ul>
	*/
	public boolean isECPF() {
		return this.isPessoaFisica();
	}
	
	/**
	* Informa se é um certificado e-CNPJ.
	* 
	* e-CNPJ is a specification for an electronic certificate to verify the identity of 
	* Brazilian corporates requesting certificate issuance. 
	*
	* @return <ul><li>true  - Se for um e-CNPJ</li>
	* 		   <li>false - Caso não seja um e-CNPJ</li></ul>
	*/
	public boolean isECNPJ() {
		return this.isPessoaJuridica();
	}

	/**
	 * Data de nascimento contida no certificado.
	 */
	private Date dataNascimento;
	
	/**
	 * CPF contido no certificado.
	 */
	private String cpf;
	
	/**
	 * NIS contido no certificado.
	 */
	private String nis;
	
	/** 
	 * RG contido no certificado.
	 */
	private String rg;
	
	/**
	 * Órgão expedidor do RG.
	 */
	private String orgaoExpedidor;
	
	/**
	 * UF do órgão expedidor do RG.
	 */
	private String ufOrgaoExpedidor;
	
	/**
	 * CNPJ contido no certificado.
	 */
	private String cnpj;
	
	/**
	 * Nome do responsável pelo certificado.
	 */
	private String nomeResponsavel;
	
	/**
	 * E-mail do titular do certificado digital
	 */
	private String email;
	
	private String ceipf;
	
	private String ceipj;
	
	private String tituloEleitor;
	
	private String zonaEleitoral;
	
	private String secaoEleitoral;
	
	private String municipioEleitoral;
	
	private String ufEleitoral;
	
	private String numeroRegistroSincor;
	
	private String numeroRegistroOab;
	
	private String estadoSeccionalOab;
	
	/**
	 * Informa que o certificado é de titularidade de pessoa física
	 */
	private boolean pessoaFisica;
	
	/**
	 * Informa que o certificado é de titularidade de pessoa jurídica. 
	 */
	private boolean pessoaJuridica;
	
	/**
	 * Informa se a titularidade é de equipamento de pessoa jurídica
	 */
	private boolean equipamento;
	
	/**
	 * Nome empresarial de da pessoa jurídica do certificado.
	 */
	private String nomeEmpresarialPj;

	private String ric;
	
	private boolean equipmentLoaded = false;
	
	private boolean acfeSat;

	private String numeroSerieEquipamento;
	
	private String inscricaoEstadualPj;
	
	private String inscricaoMunicipalPj;
	
	/** Nome social (opcional) */
	private String nomeSocial;
}
