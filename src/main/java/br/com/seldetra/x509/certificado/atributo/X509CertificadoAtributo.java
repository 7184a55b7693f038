/*
 * Parses an attribute certificate, supplied as DER bytes or as PEM-armored Base64, into plain
 * fields, and checks it against X509Certificado objects. The constructor reads the whole stream,
 * unwraps PEM if present, decodes the top-level ASN.1 sequence with Bouncy Castle and fills, in
 * order: holder, issuer, serial, validity, attributes, extensions, signature algorithm, signature
 * value, DER encoding and a SHA-1 hash of that encoding. Extension values are first stored in the
 * extensoes map keyed by OID string, and selected ones are then decoded from that map into their
 * own fields, so the map must be filled first. isVinculado picks a binding check from the holder
 * form recorded while parsing. isEmitido verifies the signature over the encoded
 * AttributeCertificateInfo with a given certificate's public key, and equals and hashCode depend
 * only on the SHA-1 hash.
 */
package br.com.seldetra.x509.certificado.atributo;

import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.certificado.atributo.excecoes.ExcecaoCertificadoAtributo;
import br.com.seldetra.x509.extensao.X509Extensao;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Security;
import java.security.Signature;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.AttCertValidityPeriod;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.Holder;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.ObjectDigestInfo;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.BiometricData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * 
 * X509CertificadoAtributo is responsible for read the attribute certificate.
 */
public class X509CertificadoAtributo {

	static {
		// Registers the Bouncy Castle provider under the name "BC" once per JVM.
		// verificarAssinatura asks for that provider by name, so the lookup would fail without it.
		// The null check avoids adding a second instance when another class has already registered
		// it.
		if (Security.getProvider("BC") == null) { //$NON-NLS-1$
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Attribute certificate version
	 */
	private int versao;

	/**
	 * Attribute certificate user.
	 */
	protected TitularCertificadoAtributo titular;

	/**
	 * Name of the issuer X500 format.
	 */
	private X500Principal emissorDN;

	/**
	 * Attribute certificate issuer
	 */
	private X509DistinguishedName emissor;

	/**
	 * Atribute certificate signature algorithm.
	 */
	private AlgoritmoAssinatura algoritmoAssinatura;

	/**
	 * Attribute certificate serial number
	 */
	private BigInteger numeroSerial;

	/**
	 * Attribute certificate serial number hex
	 */
	private String numeroSerialHexa;

	/**
	 * Attribute certificate validity start date.
	 */
	private Date inicioValidade;

	/**
	 * Attribute certificate validity end date.
	 */
	private Date fimValidade;

	/**
	 * Attributes containing roles, groups, privileges, etc.
	 */
	protected byte[] atributos;

	/**
	 * Atribute certificate extensions.
	 */
	protected Map<String, X509Extensao> extensoes = new LinkedHashMap<String, X509Extensao>();

	/**
	 * Atribute certicato data.
	 */
	private byte[] dadosAssinados;

	/**
	 * Atribute certicate signature.
	 */
	private byte[] assinatura;

	/**
	 * Authority key identifier (hex).
	 */
	private String chaveDaAutoridade;

	/**
	 * URL AIA (extension)
	 */
	private URL urlAIA;

	/**
	 * URL LCR (extensions)
	 */
	private URL urlLCR;

	/**
	 * The protocol does not check if this certificate has been revoked.
	 */
	private boolean naoVerificarRevogacao;

	/**
	 * Attribute certificate in DER format.
	 */
	private byte[] encoded;

	/**
	 * Hash attribute certificate.
	 */
	protected byte[] hash;

	/**
	 * URL certificate photo.
	 */
	private URL urlFoto;

	/**
	 * Hash of photo certificate.
	 */
	private String hashFoto;

	/**
	 * Hash algorithm photo certificate.
	 */
	private AlgoritmoHash algoritmoHashFoto;

	/**
	 * X509CertificadoAtributo constructor.
	 * 
	 * @param inputStream
	 * @throws ExcecaoCertificadoAtributo
	 */
	public X509CertificadoAtributo(InputStream inputStream) throws ExcecaoCertificadoAtributo {

		// A null stream is rejected with a fixed message instead of the Mensagens lookup that the
		// other failures use.
		if (inputStream == null) {
			throw new ExcecaoCertificadoAtributo("Certificado não informado."); //$NON-NLS-1$
		}

		// The caller's stream is read to its end here. PEM text is turned into DER bytes before
		// any ASN.1 parsing, so the rest of the constructor only ever sees DER.
		final InputStream certificadoStream = lerBytesCertificado(inputStream);
		final ASN1InputStream dis = new ASN1InputStream(certificadoStream);
		try {
			// Only the first top-level object is read, and any bytes after it are ignored. On an
			// empty input readObject yields null, which fails the instanceof test below and raises
			// the format exception.
			final ASN1Primitive ASN1Object = dis.readObject();
			// Anything other than a sequence at the top level is rejected before
			// AttributeCertificate.getInstance tries to interpret it.
			if (!(ASN1Object instanceof ASN1Sequence)) {
				throw new ExcecaoCertificadoAtributo(
						Mensagens.getInstance().getString("excecao.x509.certificado.atributo.formato"),
						"excecao.x509.certificado.atributo.formato");
			}
			// Only IOException is translated in the catch below. An error in the structure inside
			// the sequence surfaces from getInstance as whatever unchecked exception Bouncy Castle
			// raises.
			final AttributeCertificate certificado = AttributeCertificate.getInstance(ASN1Object);
			final AttributeCertificateInfo acinfo = certificado.getAcinfo();
			// dadosAssinados holds the encoding of the AttributeCertificateInfo alone. This is the
			// exact byte string that verificarAssinatura passes to Signature.update; using the
			// whole certificate there would never verify.
			this.dadosAssinados = acinfo.getEncoded();
			this.versao = acinfo.getVersion().getValue().intValue();

			// dono do certificado
			final Holder holder = acinfo.getHolder();

			// Sets titular and its tipoTitular, which isVinculado later switches on. The holder
			// forms are tried in a fixed order, so only one is recorded.
			this.carregarTitular(holder);

			// emissor do certificado
			final AttCertIssuer issuer = acinfo.getIssuer();
			// When the issuer is not a V2Form, or has no issuerName, emissorDN and emissor stay
			// null. getEmissorDN dereferences emissorDN directly.
			this.carregarEmissor(issuer);

			// número de série do certificado
			this.numeroSerial = acinfo.getSerialNumber().getValue();
			// toByteArray gives the minimal two's-complement big-endian form, so a serial with its
			// top bit set gets a leading zero byte. For example, 128 becomes bytes 00 80 and the
			// string "0080". Hex.encode produces lowercase digits.
			byte[] serial = this.numeroSerial.toByteArray();
			this.numeroSerialHexa = new String(Hex.encode(serial, 0, serial.length));

			// intervalo de validade
			final AttCertValidityPeriod validade = acinfo.getAttrCertValidityPeriod();
			// A date that fails to parse is swallowed and leaves that bound null.
			this.carregarValidade(validade);

			// carregar atributos
			this.atributos = acinfo.getAttributes().getEncoded(ASN1Encoding.DER);

			// extensões
			this.carregarExtensoesInfo(acinfo);

			// assinatura do certificado
			this.algoritmoAssinatura = AlgoritmoAssinatura.getAlgoritmo(acinfo.getSignature().getAlgorithm().getId());
			// assinatura
			this.assinatura = certificado.getSignatureValue().getBytes();

			// encoded is the DER re-encoding of the parsed certificate. getEncoded returns it, and
			// the identity hash below is computed from it.
			this.encoded = certificado.getEncoded(ASN1Encoding.DER);

			try {
				// The SHA-1 of the DER encoding is the only input to equals and hashCode. Two
				// instances parsed from the same certificate, in PEM or DER, therefore compare
				// equal.
				this.hash = X509Util.calcularHash(AlgoritmoHash.SHA1, this.encoded);
			} catch (Exception e) {
				// On any hashing failure the hash becomes an empty array, so all instances whose
				// hashing failed are equal to each other.
				this.hash = new byte[0];
			}
		} catch (IOException e) {
			throw new ExcecaoCertificadoAtributo(Mensagens.getInstance().getString("excecao.x509.certificado.atributo.leitura"),
					"excecao.x509.certificado.atributo.leitura", e);
		} finally {
			// This closes only the in-memory copy produced by lerBytesCertificado. The caller
			// still owns the original stream.
			IOUtils.closeQuietly(dis);
		}

	}

	/**
	 * Constructor
	 * 
	 * @param certificadoAtributo
	 */
	public X509CertificadoAtributo(X509CertificadoAtributo certificadoAtributo) {
		// Shallow copy: the arrays, the Date objects, titular and the extension map are shared
		// references with the source object, not duplicates.
		this.versao = certificadoAtributo.versao;
		this.titular = certificadoAtributo.titular;
		this.emissorDN = certificadoAtributo.emissorDN;
		this.emissor = certificadoAtributo.emissor;
		this.algoritmoAssinatura = certificadoAtributo.algoritmoAssinatura;
		this.numeroSerial = certificadoAtributo.numeroSerial;
		this.numeroSerialHexa = certificadoAtributo.numeroSerialHexa;
		this.inicioValidade = certificadoAtributo.inicioValidade;
		this.fimValidade = certificadoAtributo.fimValidade;
		this.atributos = certificadoAtributo.atributos;
		// The same LinkedHashMap instance is used by both objects, so putting an entry through
		// either one is visible in the other.
		this.extensoes = certificadoAtributo.extensoes;
		this.dadosAssinados = certificadoAtributo.dadosAssinados;
		this.chaveDaAutoridade = certificadoAtributo.chaveDaAutoridade;
		this.urlAIA = certificadoAtributo.urlAIA;
		this.urlLCR = certificadoAtributo.urlLCR;
		this.naoVerificarRevogacao = certificadoAtributo.naoVerificarRevogacao;
		this.encoded = certificadoAtributo.encoded;
		this.assinatura = certificadoAtributo.assinatura;
		this.hash = certificadoAtributo.hash;
		this.urlFoto = certificadoAtributo.urlFoto;
		this.hashFoto = certificadoAtributo.hashFoto;
		this.algoritmoHashFoto = certificadoAtributo.algoritmoHashFoto;
	}

	/**
	 * Return version.
	 * 
	 * @return version
	 */
	public int getVersao() {
		return this.versao;
	}

	/**
	 * Return titular.
	 * 
	 * @return titular
	 */
	public TitularCertificadoAtributo getTitular() {
		return this.titular;
	}

	/**
	 * Return emissor X509 format.
	 * 
	 * @return emissor
	 */
	public X509DistinguishedName getEmissor() {
		return this.emissor;
	}

	/**
	 * Return emissor in string.
	 * 
	 * @return emissor
	 */
	public String getEmissorDN() {
		// Throws NullPointerException when the issuer was not a V2Form with an issuerName, because
		// emissorDN is then null. The string is in X500Principal's RFC 2253 form.
		return this.emissorDN.getName();
	}

	/**
	 * Return signature algorithm.
	 * 
	 * @return algoritmoAssinatura
	 */
	public AlgoritmoAssinatura getAlgoritmoAssinatura() {
		return this.algoritmoAssinatura;
	}

	/**
	 * Return certificates serial.
	 * 
	 * @return numeroSerial
	 */
	public BigInteger getNumeroSerial() {
		return this.numeroSerial;
	}

	/**
	 * Return certificates serial hex.
	 * 
	 * @return numeroSerialHexa
	 */
	public String getNumeroSerialHexa() {
		return this.numeroSerialHexa;
	}

	/**
	 * Return validity start date.
	 * 
	 * @return inicioValidade
	 */
	public Date getInicioValidade() {
		// The internal Date is returned itself, so a caller that mutates it shifts this
		// certificate's validity window.
		return inicioValidade;
	}

	/**
	 * Return fim validade.
	 * 
	 * @return fimValidade
	 */
	public Date getFimValidade() {
		return this.fimValidade;
	}

	/**
	 * Return chaveDaAutoridade
	 * 
	 * @return chaveDaAutoridade
	 */
	public String getChaveDaAutoridade() {
		return this.chaveDaAutoridade;
	}

	/**
	 * Return urlAIA
	 * 
	 * @return urlAIA
	 */
	public URL getURLAIA() {
		return this.urlAIA;
	}

	/**
	 * Return url LCR
	 * 
	 * @return urlLCR
	 */
	public URL getURLLCR() {
		return this.urlLCR;
	}

	/**
	 * Returns true if it is not necessary to check revocation.
	 * 
	 * @return naoVerificarRevogacao
	 */
	public boolean isNaoVerificarRevogacao() {
		return this.naoVerificarRevogacao;
	}

	/**
	 * Return URL foto.
	 * 
	 * @return urlFoto
	 */
	public URL getURLFoto() {
		return this.urlFoto;
	}

	/**
	 * Return hash foto.
	 * 
	 * @return hashFoto
	 */
	public String getHashFoto() {
		return this.hashFoto;
	}

	/**
	 * Return algoritmoHashFoto
	 * 
	 * @return algoritmoHashFoto
	 */
	public AlgoritmoHash getAlgoritmoHashFoto() {
		return this.algoritmoHashFoto;
	}

	/**
	 * Está codificado no formato DER.
	 * 
	 * @return encoded
	 */
	public byte[] getEncoded() {
		// The internal array is returned, not a copy. The stored hash stays as it was computed at
		// parse time even if a caller changes these bytes.
		return this.encoded;
	}

	/**
	 * Issued certificate.
	 * 
	 * @param certificado
	 * @return emitido
	 */
	public boolean isEmitido(X509Certificado certificado) {
		// Here "issued" means only that the signature verifies with the given certificate's public
		// key. Names are not compared, and any failure, including an unsupported algorithm, yields
		// false.
		return this.verificarAssinatura(certificado);
	}

	/**
	 * Linked to certificate
	 * 
	 * @param certificado
	 * @return vinculado
	 */
	public boolean isVinculado(X509Certificado certificado) {

		// Each holder form maps to one comparison against the candidate certificate. A holder form
		// with no matching case falls through to false.
		switch (this.titular.getTipoTitular()) {
		case HASH_CERT:
			return this.verificarHashCertificado(certificado);
		case HASH_PUB_KEY:
			return this.verificarChaveAutoridade(certificado);
		case ISSUER_SERIAL:
			return this.verificarSerialEmissor(certificado);
		case SUBJECT:
			return this.verificarTitularSubject(certificado);
		default:
		}

		return false;

	}

	/**
	 * Return if certificate is valid for current date.
	 * 
	 * @return valido
	 */
	public StatusCertificadoEnum isValido() {
		// Uses the current system time as the reference instant.
		return this.verificarValidade(new Date());
	}

	/**
	 * Return if certificate is valid.
	 * 
	 * @param data
	 * @return valido
	 */
	public StatusCertificadoEnum isValido(Date data) {
		return this.verificarValidade(data);
	}

	/**
	 * Read attribute certificate.
	 * 
	 * @param inputStream
	 * @throws ExcecaoCertificadoAtributo
	 */
	private void lerCertificado(InputStream inputStream) throws ExcecaoCertificadoAtributo {
		// Performs the same parse as the constructor but on an existing object, and loads
		// extensions through carregarExtensoes. The map is not cleared, so entries from an earlier
		// parse remain unless the same OID overwrites them. Fields this parse does not assign keep
		// their previous values.
		if (inputStream == null) {
			throw new ExcecaoCertificadoAtributo("Certificado não informado."); //$NON-NLS-1$
		}

		final InputStream certificadoStream = lerBytesCertificado(inputStream);
		final ASN1InputStream dis = new ASN1InputStream(certificadoStream);

		try {
			final ASN1Primitive ASN1Object = dis.readObject();

			if (!(ASN1Object instanceof ASN1Sequence)) {
				throw new ExcecaoCertificadoAtributo(
						Mensagens.getInstance().getString("excecao.x509.certificado.atributo.formato"),
						"excecao.x509.certificado.atributo.formato");
			}

			final AttributeCertificate certAtributo = AttributeCertificate.getInstance(ASN1Object);
			final AttributeCertificateInfo certificadoInfo = certAtributo.getAcinfo();

			this.dadosAssinados = certificadoInfo.getEncoded();
			this.versao = certificadoInfo.getVersion().getValue().intValue();

			// dono do certificado
			final Holder holder = certificadoInfo.getHolder();
			this.carregarTitular(holder);

			// emissor do certificado
			final AttCertIssuer issuer = certificadoInfo.getIssuer();
			this.carregarEmissor(issuer);

			this.numeroSerial = certificadoInfo.getSerialNumber().getValue();
			final byte[] serial = this.numeroSerial.toByteArray();
			this.numeroSerialHexa = new String(Hex.encode(serial, 0, serial.length));

			// intervalo de validade
			final AttCertValidityPeriod validade = certificadoInfo.getAttrCertValidityPeriod();
			this.carregarValidade(validade);

			// carregar atributos
			this.atributos = certificadoInfo.getAttributes().getEncoded(ASN1Encoding.DER);

			// extensões
			final Extensions extensoes = certificadoInfo.getExtensions();
			// The null check lives here because carregarExtensoes, unlike carregarExtensoesInfo,
			// does not test for absent extensions.
			if (extensoes != null) {
				this.carregarExtensoes(extensoes);
			}

			// assinatura do certificado
			this.algoritmoAssinatura = AlgoritmoAssinatura.getAlgoritmo(certificadoInfo.getSignature().getAlgorithm().getId());
			// assinatura
			this.assinatura = certAtributo.getSignatureValue().getBytes();

			this.encoded = certAtributo.getEncoded(ASN1Encoding.DER);

			try {
				this.hash = X509Util.calcularHash(AlgoritmoHash.SHA1, this.encoded);
			} catch (Exception e) {
				this.hash = new byte[0];
			}
		} catch (IOException e) {
			throw new ExcecaoCertificadoAtributo(Mensagens.getInstance().getString("excecao.x509.certificado.atributo.leitura"),
					"excecao.x509.certificado.atributo.leitura", e);
		} finally {
			IOUtils.closeQuietly(dis);
		}

	}

	/**
	 * Copies the atributeCertificate passed as argument.
	 * 
	 * @param certificadoAtributo
	 */
	private void copiarDe(X509CertificadoAtributo certificadoAtributo) {
		// Copies fields by reference. assinatura, hash and the three photo fields are not assigned
		// here, so they keep this object's own values.
		this.versao = certificadoAtributo.versao;
		this.titular = certificadoAtributo.titular;
		this.emissorDN = certificadoAtributo.emissorDN;
		this.emissor = certificadoAtributo.emissor;
		this.algoritmoAssinatura = certificadoAtributo.algoritmoAssinatura;
		this.numeroSerial = certificadoAtributo.numeroSerial;
		this.numeroSerialHexa = certificadoAtributo.numeroSerialHexa;
		this.inicioValidade = certificadoAtributo.inicioValidade;
		this.fimValidade = certificadoAtributo.fimValidade;
		this.atributos = certificadoAtributo.atributos;
		this.extensoes = certificadoAtributo.extensoes;
		this.dadosAssinados = certificadoAtributo.dadosAssinados;
		this.chaveDaAutoridade = certificadoAtributo.chaveDaAutoridade;
		this.urlAIA = certificadoAtributo.urlAIA;
		this.urlLCR = certificadoAtributo.urlLCR;
		this.naoVerificarRevogacao = certificadoAtributo.naoVerificarRevogacao;
		this.encoded = certificadoAtributo.encoded;
	}

	/**
	 * Verify validity
	 * 
	 * @param date
	 * @return statusCertificadoEnum
	 */
	private StatusCertificadoEnum verificarValidade(Date date) {
		// Both bounds are inclusive because after and before are strict. A date equal to
		// inicioValidade or to fimValidade yields CERTIFICADO_VALIDO, and one millisecond past
		// fimValidade yields CERTIFICADO_EXPIRADO. A null bound left by a failed parse throws
		// NullPointerException here.
		if (this.inicioValidade.after(date)) {
			return StatusCertificadoEnum.CERTIFICADO_AINDA_NAO_VALIDO;
		}
		if (this.fimValidade.before(date)) {
			return StatusCertificadoEnum.CERTIFICADO_EXPIRADO;
		}
		return StatusCertificadoEnum.CERTIFICADO_VALIDO;
	}

	/**
	 * Same sequence of steps as the constructor, but it starts from an already decoded primitive
	 * and lets IOException propagate to the caller instead of translating it.
	 */
	private void carregarAcinfo(ASN1Primitive DERObject) throws IOException {

		AttributeCertificate certAtributo = AttributeCertificate.getInstance(DERObject);
		AttributeCertificateInfo certificadoInfo = certAtributo.getAcinfo();

		this.dadosAssinados = certificadoInfo.getEncoded();
		this.versao = certificadoInfo.getVersion().getValue().intValue();

		// dono do certificado
		Holder holder = certificadoInfo.getHolder();

		this.carregarTitular(holder);

		// emissor do certificado
		AttCertIssuer issuer = certificadoInfo.getIssuer();
		this.carregarEmissor(issuer);

		// número de série do certificado
		this.numeroSerial = certificadoInfo.getSerialNumber().getValue();
		byte[] serial = this.numeroSerial.toByteArray();
		this.numeroSerialHexa = new String(Hex.encode(serial, 0, serial.length));

		// intervalo de validade
		AttCertValidityPeriod validade = certificadoInfo.getAttrCertValidityPeriod();
		this.carregarValidade(validade);

		// carregar atributos
		this.atributos = certificadoInfo.getAttributes().getEncoded(ASN1Encoding.DER);

		// extensões
		this.carregarExtensoesInfo(certificadoInfo);

		// assinatura do certificado
		this.algoritmoAssinatura = AlgoritmoAssinatura.getAlgoritmo(certificadoInfo.getSignature().getAlgorithm().getId());
		// assinatura
		this.assinatura = certAtributo.getSignatureValue().getBytes();

		this.encoded = certAtributo.getEncoded(ASN1Encoding.DER);

		try {
			this.hash = X509Util.calcularHash(AlgoritmoHash.SHA1, this.encoded);
		} catch (Exception e) {
			this.hash = new byte[0];
		}
	}

	private void carregarTitular(Holder holder) throws IOException {
		// A fresh holder object replaces any previous one, so no data from an earlier parse
		// remains.
		this.titular = new TitularCertificadoAtributo();

		// The holder forms are checked in this order: baseCertificateID, then entityName, then
		// objectDigestInfo. The first one present wins and the others are ignored.
		IssuerSerial issuerSerial = holder.getBaseCertificateID();

		if (issuerSerial != null) {
			this.titular.setTipoTitular(TipoVinculoCertificadoAtributo.ISSUER_SERIAL);
			this.titular.setSerialTitular(issuerSerial.getSerial().getValue());
			// Only the first issuer GeneralName is used. verificarSerialEmissor compares it with
			// the candidate certificate's issuer principal.
			this.titular.setEmissorTitular(extrairPrincipal(issuerSerial.getIssuer()));
			return;
		}

		GeneralNames entityName = holder.getEntityName();
		if (entityName != null) {
			this.titular.setTipoTitular(TipoVinculoCertificadoAtributo.SUBJECT);
			this.titular.setTitular(extrairPrincipal(entityName));
			return;
		}

		ObjectDigestInfo objectDigestInfo = holder.getObjectDigestInfo();
		if (objectDigestInfo != null) {
			// Digested object type 0 is mapped to HASH_PUB_KEY and 1 to HASH_CERT. Any other value
			// returns without setting a type or storing a digest.
			switch (objectDigestInfo.getDigestedObjectType().getValue().intValue()) {
			case 0:
				this.titular.setTipoTitular(TipoVinculoCertificadoAtributo.HASH_PUB_KEY);
				break;
			case 1:
				this.titular.setTipoTitular(TipoVinculoCertificadoAtributo.HASH_CERT);
				break;
			default:
				return;
			}
			this.titular.setAlgoritmoHashTitular(AlgoritmoHash.getAlgoritmo(objectDigestInfo.getDigestAlgorithm().getAlgorithm().getId()));
			// The digest is stored as lowercase hex from Hex.encode. The binding checks compare it
			// with equalsIgnoreCase, so the case of the other side does not matter.
			this.titular.setHashTitular(new String(Hex.encode(objectDigestInfo.getObjectDigest().getBytes())));
		}
	}

	/**
	 * Only the first GeneralName is used. Its DER encoding is read as a distinguished name (the
	 * string form lists the RDNs in encoding order, the reverse of RFC 2253).
	 * Returns null when the names are absent or empty.
	 */
	private static X500Principal extrairPrincipal(GeneralNames generalNames) throws IOException {
		if (generalNames != null) {
			GeneralName[] generalName = generalNames.getNames();
			if (generalName.length > 0) {
				X509DistinguishedName DN = new X509DistinguishedName(generalName[0].getName().toASN1Primitive().getEncoded(ASN1Encoding.DER));
				return DN.toX500Principal();
			}
		}
		return null;
	}

	private void carregarEmissor(AttCertIssuer issuer) throws IOException {
		// Only the V2Form issuer choice is read. Any other form leaves emissorDN and emissor null.
		if (issuer.getIssuer() instanceof V2Form) {
			V2Form v2Form = (V2Form) issuer.getIssuer();
			if (v2Form.getIssuerName() != null) {
				// Only the first issuer name is used, and an empty name sequence makes this index
				// throw. The same DER bytes feed both representations below.
				ASN1Primitive generalName = v2Form.getIssuerName().getNames()[0].getName().toASN1Primitive();
				this.emissorDN = new X500Principal(generalName.getEncoded(ASN1Encoding.DER));
				this.emissor = new X509DistinguishedName(generalName.getEncoded(ASN1Encoding.DER));
			}
		}
	}

	private boolean verificarVinculo(X509Certificado certificado) {
		// Same dispatch as isVinculado: it selects the comparison from the holder form recorded by
		// carregarTitular.
		switch (this.titular.getTipoTitular()) {
		case HASH_CERT:
			return this.verificarHashCertificado(certificado);
		case HASH_PUB_KEY:
			return this.verificarChaveAutoridade(certificado);
		case ISSUER_SERIAL:
			return this.verificarSerialEmissor(certificado);
		case SUBJECT:
			return this.verificarTitularSubject(certificado);
		default:
		}
		return false;
	}

	private boolean verificarHashCertificado(X509Certificado certificado) {
		try {
			String hashCertificado;
			// Hashes the candidate's full encoding with the algorithm named in the holder and
			// compares the hex text ignoring case. Any exception, for example a null algorithm or
			// a null stored digest, results in false.
			hashCertificado = X509Util.calcularHashString(this.titular.getAlgoritmoHashTitular(), certificado.getEncoded());
			if (this.titular.getHashTitular().equalsIgnoreCase(hashCertificado)) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private boolean verificarChaveAutoridade(X509Certificado certificado) {
		try {
			// AuthorityKeyIdentifierStructure derives a key identifier from the candidate's public
			// key. That identifier, in hex, is compared with the holder digest, so a match needs
			// the holder digest to have been computed the same way.
			AuthorityKeyIdentifierStructure aki = new AuthorityKeyIdentifierStructure(certificado.getX509Certificate().getPublicKey());
			String hash = new String(Hex.encode(aki.getKeyIdentifier())).toUpperCase();
			if (this.titular.getHashTitular().equalsIgnoreCase(hash)) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	private boolean verificarSerialEmissor(X509Certificado certificado) {
		// The serial and the issuer principal must both match. X500Principal.equals compares names
		// in canonical form, so differences in spacing or case in attribute values do not prevent
		// a match. This check has no try/catch, so an exception from the certificate accessors
		// reaches the caller.
		if (certificado.getNumeroSerial().equals(this.titular.getSerialTitular())
				&& certificado.getX509Certificate().getIssuerX500Principal().equals(this.titular.getEmissorTitular())) {
			return true;
		}
		return false;
	}

	private boolean verificarTitularSubject(X509Certificado certificado) {
		try {
			final X500Principal subject = certificado.getX509Certificate().getSubjectX500Principal();
			// Returns false when no subject name was stored, because equals on a non-null
			// principal with null is false.
			return subject.equals(this.titular.getTitular());
		} catch (Exception e) {
			return false;
		}
	}

	private boolean verificarAssinatura(X509Certificado certificado) {
		boolean assinaturaValida = false;
		try {
			Signature signature = null;
			// An algorithm without a JCA name throws, and that exception is caught below and
			// reported as an invalid signature.
			String algoritmo = this.obterNomeAlgoritmoAssinatura();
			signature = Signature.getInstance(algoritmo, "BC");
			signature.initVerify(certificado.getX509Certificate().getPublicKey());
			// The verified bytes are the encoded AttributeCertificateInfo, and the signature is
			// the raw content of the signature BIT STRING.
			signature.update(this.dadosAssinados);
			assinaturaValida = signature.verify(this.assinatura);
		} catch (Exception e) {
			return false;
		}
		return assinaturaValida;
	}

	private String obterNomeAlgoritmoAssinatura() throws ExcecaoCertificadoAtributo {
		// Translates the parsed algorithm into a JCA name for the "BC" provider. A null
		// algoritmoAssinatura makes the switch itself throw NullPointerException, which the caller
		// also turns into false.
		switch (this.algoritmoAssinatura) {
		case SHA224_WITH_RSA_ENCRYPTION:
			return "SHA224withRSA"; //$NON-NLS-1$
		case SHA224_WITH_ECDSA_ENCRYPTION:
			return "SHA224withECDSA"; //$NON-NLS-1$
		case SHA256_WITH_RSA_ENCRYPTION:
			return "SHA256withRSA"; //$NON-NLS-1$
		case SHA256_WITH_ECDSA_ENCRYPTION:
			return "SHA256withECDSA"; //$NON-NLS-1$
		case SHA384_WITH_RSA_ENCRYPTION:
			return "SHA384withRSA"; //$NON-NLS-1$
		case SHA384_WITH_ECDSA_ENCRYPTION:
			return "SHA384withECDSA"; //$NON-NLS-1$
		case SHA512_WITH_RSA_ENCRYPTION:
			return "SHA512withRSA"; //$NON-NLS-1$
		case SHA512_WITH_ECDSA_ENCRYPTION:
			return "SHA512withECDSA"; //$NON-NLS-1$
		case SHA1_WITH_RSA_ENCRYPTION:
			return "SHA1withRSA"; //$NON-NLS-1$
		case SHA1_WITH_ECDSA_ENCRYPTION:
			return "SHA1withECDSA"; //$NON-NLS-1$
		default:
			break;
		}
		// Any algorithm not listed above throws, so isEmitido returns false for it even if the
		// signature is genuine.
		throw new ExcecaoCertificadoAtributo();
	}

	/**
	 * Stores every extension, then decodes selected ones inline. Each decoding step has its own
	 * try/catch, so a malformed extension leaves only its own field unset and does not stop the
	 * others.
	 */
	private void carregarExtensoesInfo(AttributeCertificateInfo info) {
		if (info == null) {
			return;
		}
		Extensions extensoes = info.getExtensions();
		if (extensoes != null) {
			List<ASN1ObjectIdentifier> lista = Arrays.asList(extensoes.getExtensionOIDs());
			for (final ASN1ObjectIdentifier oid : lista) {
				final Extension extensao = extensoes.getExtension(oid);
				// getOctets returns the content of extnValue, that is, the DER of the extension's
				// inner structure, which is kept as-is.
				final byte[] valor = extensao.getExtnValue().getOctets();
				if (valor != null) {
					final String idExtensao = oid.getId();
					// The LinkedHashMap keeps the extensions in certificate order. A put with an
					// OID already in the map replaces the earlier entry.
					this.extensoes.put(idExtensao, new X509Extensao(idExtensao, valor, extensao.isCritical()));
				}
			}
			// Chave da Autoridade
			if (this.extensoes.containsKey(X509Extension.authorityKeyIdentifier.getId())) {
				ASN1InputStream dis = null;
				try {
					X509Extensao extensao = this.extensoes.get(X509Extension.authorityKeyIdentifier.getId());
					byte[] valorExt = extensao.getValor();
					// Wrapping in DEROctetString and taking the octets back yields the same bytes.
					// The ASN1InputStream then parses the inner AuthorityKeyIdentifier.
					dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
					final AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(dis.readObject());
					IOUtils.closeQuietly(dis);
					// Stored as uppercase hex, unlike numeroSerialHexa, which is lowercase. An
					// identifier without a keyIdentifier throws here, the exception is swallowed,
					// and the field stays null.
					this.chaveDaAutoridade = new String(Hex.encode(aki.getKeyIdentifier())).toUpperCase();
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(dis);
				}
			}
			// Autority URL
			if (this.extensoes.containsKey(X509Extension.authorityInfoAccess.getId())) {
				ASN1InputStream dis = null;
				try {
					X509Extensao extensao = this.extensoes.get(X509Extension.authorityInfoAccess.getId());
					byte[] valorExt = extensao.getValor();
					dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
					final AuthorityInformationAccess aiacces = AuthorityInformationAccess.getInstance(dis.readObject());
					dis.close();
					// Only the first access description is examined. If it is not caIssuers,
					// urlAIA stays null even when a later entry is.
					AccessDescription accessd = aiacces.getAccessDescriptions()[0];
					if (accessd.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
						// A location that is not a valid URL raises MalformedURLException, which
						// is swallowed and leaves urlAIA null.
						this.urlAIA = new URL(accessd.getAccessLocation().getName().toString());
					}
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(dis);
				}
			}
			// url lcr
			if (this.extensoes.containsKey(X509Extension.cRLDistributionPoints.getId())) {
				ASN1InputStream dis = null;
				try {
					X509Extensao extensao = this.extensoes.get(X509Extension.cRLDistributionPoints.getId());
					byte[] valorExt = extensao.getValor();
					dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
					final CRLDistPoint crldispt = CRLDistPoint.getInstance(dis.readObject());
					dis.close();
					// Only the first distribution point and, below, its first name are used. A
					// name given in relative form fails the cast and leaves urlLCR null.
					final DistributionPointName dpn = crldispt.getDistributionPoints()[0].getDistributionPoint();
					GeneralNames generalNamecrldist = (GeneralNames) dpn.getName();
					GeneralName gname = generalNamecrldist.getNames()[0];
					// Only a URI GeneralName yields a URL. Other name kinds are ignored without
					// error.
					if (gname.getTagNo() == GeneralName.uniformResourceIdentifier) {
						this.urlLCR = new URL(gname.getName().toString());
					}
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(dis);
				}
			}
			// no rev avail
			if (this.extensoes.containsKey(X509Extension.noRevAvail.getId())) {
				// The presence of the extension alone sets the flag; its value and criticality are
				// not examined.
				this.naoVerificarRevogacao = true;
			}
			// foto
			if (this.extensoes.containsKey(X509Extension.biometricInfo.getId())) {
				ASN1InputStream dis = null;
				try {
					X509Extensao extensao = this.extensoes.get(X509Extension.biometricInfo.getId());
					byte[] valorExt = extensao.getValor();
					if (valorExt == null) {
						// This return leaves the whole method, which is harmless because the photo
						// block is its last step.
						return;
					}
					dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
					final BiometricData bioData = BiometricData.getInstance(dis.readObject());
					IOUtils.closeQuietly(dis);
					// Only predefined biometric type 0 is read. Any other type leaves all three
					// photo fields null.
					if (bioData.getTypeOfBiometricData().getPredefinedBiometricType() == 0) {
						// hashFoto is the uppercase hex of the digest octets. The algorithm is
						// resolved from the OID of the hash algorithm.
						this.hashFoto = new String(Hex.encode(bioData.getBiometricDataHash().getOctets())).toUpperCase();
						this.algoritmoHashFoto = AlgoritmoHash.getAlgoritmo(bioData.getHashAlgorithm().getAlgorithm().getId());
						// The source URI is optional, so urlFoto stays null when it is absent.
						if (bioData.getSourceDataUri() != null) {
							this.urlFoto = new URL(bioData.getSourceDataUri().getString());
						}
					}
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(dis);
				}
			}
		}
	}

	private void carregarExtensoes(Extensions extensoes) {
		// Unlike carregarExtensoesInfo, the caller must pass non-null extensions. Decoding of the
		// selected extensions is delegated to helper methods that each swallow their own errors.
		List<ASN1ObjectIdentifier> lista = Arrays.asList(extensoes.getExtensionOIDs());
		for (final ASN1ObjectIdentifier oid : lista) {
			final Extension extensao = extensoes.getExtension(oid);
			final byte[] valor = extensao.getExtnValue().getOctets();
			if (valor != null) {
				final String idExtensao = oid.getId();
				this.extensoes.put(idExtensao, new X509Extensao(idExtensao, valor, extensao.isCritical()));
			}
		}

		// Chave da Autoridade
		if (this.extensoes.containsKey(X509Extension.authorityKeyIdentifier.getId())) {
			// Each helper reads its value back from this.extensoes, so the put loop above must run
			// first.
			this.carregarChaveAutoridade();
		}

		// Autority URL
		if (this.extensoes.containsKey(X509Extension.authorityInfoAccess.getId())) {
			this.carregarURLAIA();
		}

		// url lcr
		if (this.extensoes.containsKey(X509Extension.cRLDistributionPoints.getId())) {
			this.carregarURLLCR();
		}

		// no rev avail
		if (this.extensoes.containsKey(X509Extension.noRevAvail.getId())) {
			this.naoVerificarRevogacao = true;
		}

		// foto
		if (this.extensoes.containsKey(X509Extension.biometricInfo.getId())) {
			this.carregarFoto();
		}

	}

	private void carregarChaveAutoridade() {
		ASN1InputStream dis = null;
		try {
			X509Extensao extensao = this.extensoes.get(X509Extension.authorityKeyIdentifier.getId());
			byte[] valorExt = extensao.getValor();
			dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
			final AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(dis.readObject());
			// The stream is closed as soon as it is read, and the finally block closes it again.
			// closeQuietly ignores the second close.
			IOUtils.closeQuietly(dis);
			// The identifier is uppercase hex. Any parse failure leaves chaveDaAutoridade null.
			this.chaveDaAutoridade = new String(Hex.encode(aki.getKeyIdentifier())).toUpperCase();
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	private void carregarURLAIA() {
		ASN1InputStream dis = null;
		try {
			X509Extensao extensao = this.extensoes.get(X509Extension.authorityInfoAccess.getId());
			byte[] valorExt = extensao.getValor();
			dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
			final AuthorityInformationAccess aiacces = AuthorityInformationAccess.getInstance(dis.readObject());
			dis.close();
			// Only the first access description is considered, and only when its method is
			// caIssuers.
			AccessDescription accessd = aiacces.getAccessDescriptions()[0];
			if (accessd.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
				this.urlAIA = new URL(accessd.getAccessLocation().getName().toString());
			}
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	private void carregarURLLCR() {
		ASN1InputStream dis = null;
		try {
			X509Extensao extensao = this.extensoes.get(X509Extension.cRLDistributionPoints.getId());
			byte[] valorExt = extensao.getValor();
			dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
			final CRLDistPoint crldispt = CRLDistPoint.getInstance(dis.readObject());
			dis.close();
			// Reads the first distribution point's first name. A relative name or a non-URI entry
			// leaves urlLCR null.
			final DistributionPointName dpn = crldispt.getDistributionPoints()[0].getDistributionPoint();
			GeneralNames generalNamecrldist = (GeneralNames) dpn.getName();
			GeneralName gname = generalNamecrldist.getNames()[0];
			if (gname.getTagNo() == GeneralName.uniformResourceIdentifier) {
				this.urlLCR = new URL(gname.getName().toString());
			}
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	private void carregarFoto() {
		ASN1InputStream dis = null;
		try {
			X509Extensao extensao = this.extensoes.get(X509Extension.biometricInfo.getId());
			byte[] valorExt = extensao.getValor();
			if (valorExt == null) {
				return;
			}
			dis = new ASN1InputStream(new DEROctetString(valorExt).getOctets());
			final BiometricData bioData = BiometricData.getInstance(dis.readObject());
			IOUtils.closeQuietly(dis);
			if (bioData.getTypeOfBiometricData().getPredefinedBiometricType() == 0) {
				// hashFoto here is built by turning the digest octets directly into characters
				// with the platform charset and then uppercasing them. This is not hex encoding,
				// so it differs from the value carregarExtensoesInfo stores for the same
				// certificate.
				this.hashFoto = new String(bioData.getBiometricDataHash().getOctets()).toUpperCase();
				this.algoritmoHashFoto = AlgoritmoHash.getAlgoritmo(bioData.getHashAlgorithm().getAlgorithm().getId());
				if (bioData.getSourceDataUri() != null) {
					this.urlFoto = new URL(bioData.getSourceDataUri().getString());
				}
			}
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	private void carregarValidade(AttCertValidityPeriod validade) {
		try {
			// getDate throws ParseException for an unparsable GeneralizedTime. Each bound is read
			// separately, so one failure does not prevent the other from loading.
			this.inicioValidade = validade.getNotBeforeTime().getDate();
		} catch (ParseException e) {
		}
		try {
			this.fimValidade = validade.getNotAfterTime().getDate();
		} catch (ParseException e) {
		}
	}

	/**
	 * Reads the whole stream into memory. Only input that starts exactly with the BEGIN marker is
	 * treated as PEM, so leading whitespace or a byte-order mark sends it down the DER path. Every
	 * failure, including invalid Base64, becomes the conversion exception.
	 */
	private static InputStream lerBytesCertificado(final InputStream inputStream) throws ExcecaoCertificadoAtributo {
		try {
			byte[] certBytes = IOUtils.toByteArray(inputStream);
			// Decodes with the platform default charset. This is used only to detect and strip the
			// ASCII PEM armour; the DER path uses certBytes unchanged.
			String certString = new String(certBytes);
			if (certString.startsWith("-----BEGIN ATTRIBUTE CERTIFICATE-----")) {
				certString = certString.replace("-----BEGIN ATTRIBUTE CERTIFICATE-----", "");
				certString = certString.replace("-----END ATTRIBUTE CERTIFICATE-----", "");
				// Removes every whitespace character, including line breaks inside the body, so
				// Base64.decode sees one continuous string.
				certString = certString.replaceAll("\\s", "");

				byte[] dataBytes = Base64.decode(certString);

				return new ByteArrayInputStream(dataBytes);
			} else {
				// Non-PEM input is passed on byte for byte and must be DER for the parse to
				// succeed.
				return new ByteArrayInputStream(certBytes);
			}
		} catch (Exception e) {
			throw new ExcecaoCertificadoAtributo(Mensagens.getInstance().getString("excecao.x509.certificado.atributo.conversao"),
					"excecao.x509.certificado.atributo.conversao", e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the hash contributes, which keeps hashCode consistent with equals. For example, two
		// instances whose hashing failed both hash the empty array and give the same code.
		result = prime * result + Arrays.hashCode(this.hash);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Any subclass instance passes this test, so a subclass built from the same certificate
		// compares equal to a base instance.
		if (obj == null || !(obj instanceof X509CertificadoAtributo)) {
			return false;
		}

		X509CertificadoAtributo outro = (X509CertificadoAtributo) obj;

		// Two certificates are equal exactly when the SHA-1 values of their DER encodings match.
		// The other fields are not consulted.
		return Arrays.equals(this.hash, outro.hash);
	}

}
