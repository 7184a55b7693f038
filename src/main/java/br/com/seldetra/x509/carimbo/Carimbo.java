package br.com.seldetra.x509.carimbo;

import br.com.seldetra.x509.carimbo.asn1.TSTInfo;
import br.com.seldetra.x509.carimbo.enums.PKIStatus;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboHashDiferente;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboPKIStatusInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509ExtendedKeyUsage;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

/**
 * Representa um carimbo de tempo para utilização.
 * <p>
 * Todo carimbo de tempo possui as seguintes características:
 * </p>
 * <p>
 * {@link AlgoritmoHash}, {@link AlgoritmoAssinatura}, {@link X509Certificado} e {@link TSTInfo}.<br>
 * <br>
 * No {@link TSTInfo} contem as informações do carimbo de tempo.<br>
 * <br>
 * Em {@link AlgoritmoHash} consta o algoritmo de hash utilizado pelo assinante do carimbo.<br>
 * <br>
 * No {@link AlgoritmoAssinatura} consta o algoritmo de assinatura utilizado pelo assinante do
 * carimbo.<br>
 * <br>
 * No {@link X509Certificado} mantem as informações do certificado digital do assinante do
 * carimbo.
 * </p>
 * 
 */
public class Carimbo implements Comparable<Carimbo> {

	private CMSSignedData cmsSignedData;
	private SignerInformation signerInformation;
	private TSTInfo tstInfo;
	private AlgoritmoHash algHash;
	private AlgoritmoAssinatura algAssinatura;
	private X509Certificado certificado;
	private boolean possuiTimeStampOid;
	private byte[] assinatura;
	private PKIStatusInfo pkiStatusInfo;
	private InputStream inputStream;
	private int pkiStatus;
	private byte[] hashCache;
	private static final String decodeErrorMessage = "Erro durante a decodificacao!";

	static {
		// Registers Bouncy Castle once per class load, only when absent; verifySignature asks for
		// the provider by the name "BC" and would fail without it.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Cria um carimbo de tempo a partir de um SignedData codificado.
	 */
	public Carimbo(InputStream tst) throws ExcecaoCarimbo {
		// Expects a bare CMS SignedData, not a response with status. Only the first signer is
		// used, the certificate may end up null, the signature is not verified and pkiStatus stays
		// 0.
		super();
		if (tst == null) {
			throw new ExcecaoCarimbo();
		}
		cmsSignedData = parseCmsSignedData(new ASN1InputStream(tst));
		signerInformation = getFirstSignerInformation(cmsSignedData);
		certificado = findCertificateOrNull(cmsSignedData, signerInformation);
		algAssinatura = AlgoritmoAssinatura.getAlgoritmo(signerInformation.getEncryptionAlgOID());
		algHash = AlgoritmoHash.getAlgoritmo(signerInformation.getDigestAlgOID());
		// The encapsulated content is written out and re-read as ASN.1 so TSTInfo can decode it
		// from a stream.
		tstInfo = new TSTInfo(toAsn1InputStream(cmsSignedData.getSignedContent()));
	}

	/**
	 * Cria uma nova instancia da classe Carimbo de tempo, a partir de um outro carimbo de tempo.
	 * 
	 * @param copy
	 */
	public Carimbo(Carimbo copy) {
		// References are shared, not cloned. hashCache is not carried over, so the SHA-1 is
		// recomputed on first use.
		this.cmsSignedData = copy.cmsSignedData;
		this.signerInformation = copy.signerInformation;
		this.certificado = copy.certificado;
		this.algAssinatura = copy.algAssinatura;
		this.algHash = copy.algHash;
		this.tstInfo = copy.tstInfo;
		this.possuiTimeStampOid = copy.possuiTimeStampOid;
		this.assinatura = copy.assinatura;
		this.pkiStatusInfo = copy.pkiStatusInfo;
		this.pkiStatus = copy.pkiStatus;
		this.inputStream = copy.inputStream;
	}

	/**
	 * Cria uma instância nula do Carimbo.
	 */
	private Carimbo() {
	}

	/**
	 * Expects a SEQUENCE whose element 0 is a PKIStatusInfo and element 1 the SignedData. For
	 * status 2 or higher only the status is kept; assinatura, certificado and tstInfo stay null.
	 * cmsSignedData is never set here, so getEncoded returns null.
	 */
	public Carimbo(InputStream token, boolean verificarCertificado) throws ExcecaoCarimboInvalido {
		ASN1InputStream asn1IS = null;
		try {
			this.inputStream = token;
			asn1IS = new ASN1InputStream(token);
			ASN1Primitive object = asn1IS.readObject();
			if (object instanceof ASN1Sequence) {
				ASN1Sequence dERSequence = (ASN1Sequence) object;
				this.loadPkiStatus(dERSequence);
				// Status values 0 and 1 are the granted cases of RFC 3161; any other status
				// carries no token to read.
				if (this.pkiStatus < PKIStatus.REJEITADO.getValor()) {
					// Processa assinatura
					if (!(dERSequence.getObjectAt(1) instanceof ASN1Sequence)) {
						throw new ExcecaoCarimboInvalido("Carimbo no formato inválido! Esperado DERSequence (SignedData), encontrado " + dERSequence.getObjectAt(1).getClass());
					}
					this.extractSignedData(dERSequence);
					CMSSignedData cmsSignedDataA = new CMSSignedData(assinatura);
					this.configureSigner(cmsSignedDataA, verificarCertificado);

					// Processa carimbo
					this.loadTstInfo(dERSequence);
				}
			} else {
				throw new ExcecaoCarimboInvalido();
			}
		} catch (IOException ex) {
			throw new ExcecaoCarimboInvalido(decodeErrorMessage, ex);
		} catch (CMSException ex) {
			throw new ExcecaoCarimboInvalido(decodeErrorMessage, ex);
		} catch (ExcecaoCarimbo ex) {
			throw new ExcecaoCarimboInvalido(decodeErrorMessage, ex);
		} finally {
			// Closing the ASN.1 stream also closes token.
			IOUtils.closeQuietly(asn1IS);
		}
	}

	public Carimbo(byte[] token) throws ExcecaoCarimbo {
		this(new ByteArrayInputStream(token));
	}

	public Carimbo(byte[] token, boolean verificarCertificado) throws ExcecaoCarimboInvalido {
		this(new ByteArrayInputStream(token), verificarCertificado);
	}

	/**
	 * The parameter assinatura is the signed content, passed as detached data; this.assinatura is
	 * the encoded SignedData taken from the token. With alg equal to 1 the token is read as a
	 * status plus SignedData; any other alg skips the status and tstInfo, leaving pkiStatus 0.
	 */
	public Carimbo(InputStream token, byte[] assinatura, int alg, boolean verificarCertificado) throws ExcecaoCarimboInvalido {

		ASN1InputStream asn1IS = null;
		try {
			this.inputStream = token;
			asn1IS = new ASN1InputStream(token);
			ASN1Primitive derObject = asn1IS.readObject();
			if (derObject instanceof ASN1Sequence) {
				ASN1Sequence dERSequence = (ASN1Sequence) derObject;
				if (alg == 1) {
					this.loadPkiStatus(dERSequence);
					if (this.pkiStatus < PKIStatus.REJEITADO.getValor()) {
						// Processa assinatura
						if (!(dERSequence.getObjectAt(1) instanceof ASN1Sequence)) {
							throw new ExcecaoCarimboInvalido("Carimbo no formato invalido. Esperado DERSequence (SignedData), encontrado " + dERSequence.getObjectAt(1).getClass());
						}
						this.extractSignedData(dERSequence);
						CMSSignedData cmsSignedDataA = new CMSSignedData(new CMSProcessableByteArray(assinatura), this.assinatura);
						this.configureSigner(cmsSignedDataA, verificarCertificado);
						// Processa carimbo
						this.loadTstInfo(dERSequence);
					}
				} else {
					this.extractSignedData(dERSequence);
					CMSSignedData cmsSignedDataB = new CMSSignedData(new CMSProcessableByteArray(assinatura), this.assinatura);
					this.configureSigner(cmsSignedDataB, verificarCertificado);
				}
			} else {
				throw new ExcecaoCarimboInvalido("Carimbo no formato inválido");
			}
		} catch (IOException ex) {
			throw new ExcecaoCarimboInvalido(decodeErrorMessage, ex);
		} catch (CMSException ex) {
			throw new ExcecaoCarimboInvalido(decodeErrorMessage, ex);
		} catch (ExcecaoCarimbo ex) {
			throw new ExcecaoCarimboInvalido(decodeErrorMessage, ex);
		} finally {
			IOUtils.closeQuietly(asn1IS);
		}

	}

	/**
	 * Cria um novo carimbo a partir das informações do pacote
	 * 
	 * @param token
	 * @param assinatura
	 * @param alg
	 * @throws ExcecaoCarimboInvalido
	 */
	public Carimbo(InputStream token, byte[] assinatura, int alg) throws ExcecaoCarimboInvalido {
		this(token, assinatura, alg, true);
	}

	/**
	 * Obtem uma instancia do carimbo a partir do Token.
	 * 
	 * @param assinatura
	 * @return
	 * @throws ExcecaoCarimboInvalido
	 */
	public static Carimbo getInstance(byte[] assinatura) throws ExcecaoCarimboInvalido {
		// Expects a bare ContentInfo holding SignedData. The signer certificate must be present,
		// since findSignerCertificate throws otherwise, but the signature is not verified.
		// cmsSignedData and signerInformation are left null.
		Carimbo c = new Carimbo();
		try {
			c.inputStream = new ByteArrayInputStream(assinatura);
			c.assinatura = assinatura;
			ASN1InputStream as = new ASN1InputStream(assinatura);
			CMSSignedData signedData = new CMSSignedData(as);
			SignerInformation signerInformation = getFirstSignerInformation(signedData);
			c.setCertificado(findSignerCertificate(signedData, signerInformation));
			c.configureSigner(signedData, false);
			// Walks ContentInfo, its [0] content, then element 2 of SignedData, which is
			// encapContentInfo after version and digestAlgorithms.
			ASN1Sequence obj = (ASN1Sequence) ASN1Primitive.fromByteArray(assinatura);
			ASN1TaggedObject taggedObject = (ASN1TaggedObject) obj.getObjectAt(1);
			ASN1Sequence der = (ASN1Sequence) taggedObject.getObject();
			final ASN1Sequence derSequence = (ASN1Sequence) der.getObjectAt(2);
			c.tstInfo = new TSTInfo(derSequence);
		} catch (Exception e) {
			throw new ExcecaoCarimboInvalido(e);
		}
		return c;
	}

	/**
	 * Obtém uma instancia do Carimbo a partir de um atributo.
	 * 
	 * @param attribute
	 * @return
	 * @throws ExcecaoCarimboInvalido
	 */
	public static Carimbo getInstance(Attribute attribute) throws ExcecaoCarimboInvalido {
		// A first value that is neither an ASN1Sequence nor a ContentInfo yields null, which
		// getInstance reports as ExcecaoCarimboInvalido.
		byte[] bytesTimeStamping = extractEncodedValue(attribute);
		return getInstance(bytesTimeStamping);
	}

	/**
	 * Obtém os dados do carimbo.
	 * 
	 * @return informações do carimbo.
	 */
	public TSTInfo getTSTInfo() {
		return tstInfo;
	}

	/**
	 * Obtem o certificado associado ao carimbo do tempo.
	 * 
	 * @return certificado.
	 * @see X509Certificado
	 */
	public X509Certificado getCertificado() {
		return certificado;
	}

	/**
	 * Obtem a data de geração do carimbo.
	 * 
	 * @return data do carimbo.
	 * @see TSTInfo
	 */
	public Date getDataCarimbo() {
		return getTSTInfo().getGenDate();
	}

	/**
	 * Define o certificado associado ao carimbo de tempo.
	 * 
	 * @see X509Certificado
	 * @param certificado
	 */
	public void setCertificado(X509Certificado certificado) {
		this.certificado = certificado;
	}

	/**
	 * @return CMSSignedData
	 */
	public CMSSignedData getCMSSignedData() {
		return cmsSignedData;
	}

	/**
	 * 
	 * @return SignerInformation
	 */
	public SignerInformation getSignerInformation() {
		return signerInformation;
	}

	/**
	 * Obtem o algoritmo de hash utilizado pelo assinante do carimbo.
	 * 
	 * @return {@link AlgoritmoHash}.
	 * @see AlgoritmoHash
	 */
	public AlgoritmoHash getAlgHash() {
		return algHash;
	}

	/**
	 * Obtem o algoritmo de assinatura utilizado pelo assinante do carimbo.
	 * 
	 * @return {@link AlgoritmoAssinatura}.
	 * @see AlgoritmoAssinatura
	 */
	public AlgoritmoAssinatura getAlgAssinatura() {
		return algAssinatura;
	}

	/**
	 * A comparação é baseada na data do diferença de tempo entre a entre o primero e segundo
	 * stamp.
	 */
	@Override
	public int compareTo(Carimbo carimbo) {

		TSTInfo tst1 = this.tstInfo;
		TSTInfo tst2 = carimbo.tstInfo;

		// data de carimbo da primeira assinatura
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
		String time1 = sdf.format(tst1.getGenDate());
		String time2 = sdf.format(tst2.getGenDate());

		// ordena assinaturas pela data de carimbo
		int comp = time1.compareTo(time2);

		// carimbos ordenaveis e com mesmo TSA: a data basta para ordenar
		if (tst1.getOrdering() && tst2.getOrdering() && tst1.getTSADN().equals(tst2.getTSADN())) {
			return comp;
		}

		// caso contrário, observa-se a folga das precisões dos dois carimbos
		long maxDiff = (long) ((tst1.getPrecisaoSegundos() + tst2.getPrecisaoSegundos()) * 1000 + (tst1.getPrecisaoMilis() + tst2.getPrecisaoMilis())
				+ Math.floor(((double) tst1.getPrecisaoMicros() + tst2.getPrecisaoMicros()) / 1000));

		// Otherwise dates closer than the summed precisions count as equal. Example: precisions of
		// 1 s plus 500 ms give maxDiff 1500, so dates 1200 ms apart return 0. Such a 0 can occur
		// for carimbos that are not equals, so sorted collections may treat them as duplicates.
		if (Math.abs(tst1.getGenDate().getTime() - tst2.getGenDate().getTime()) > maxDiff) {
			return comp;
		}
		return 0;
	}

	@Override
	public int hashCode() {
		// Equality and hash both use the SHA-1 of getEncoded, or of assinatura when getEncoded is
		// null, so they stay consistent; instances
		// whose hash cannot be computed share an empty hash and compare equal.
		return 17 + Arrays.hashCode(sha1Hash());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Carimbo) {
			Carimbo carimbo = (Carimbo) obj;
			return Arrays.equals(sha1Hash(), carimbo.sha1Hash());
		}

		return false;
	}

	/**
	 * Método interno para calcular SHA1 Hash.
	 * 
	 * @return o sha1Hash
	 */
	private byte[] sha1Hash() {
		// Computed once and cached; relies on cmsSignedData not changing after construction.
		if (hashCache == null) {
			try {
				byte[] encoded = getEncoded();
				hashCache = X509Util.calcularHash(AlgoritmoHash.SHA1, encoded != null ? encoded : assinatura);
			} catch (ExcecaoX509UtilCalcularHash excecaoX509UtilCalcularHash) {
				hashCache = new byte[] {};
			}
		}
		return hashCache;
	}

	/**
	 * Obtem a referencia do InputStream no formato asn1 a partir do CMSTypedData.
	 * 
	 * @param cmsTypedData
	 * @return referencia do ASN1InputStream
	 * @throws ExcecaoCarimbo
	 */
	private static InputStream toAsn1InputStream(CMSTypedData cmsTypedData) throws ExcecaoCarimbo {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			cmsTypedData.write(bytes);
			return new ASN1InputStream(new ByteArrayInputStream(bytes.toByteArray()));
		} catch (Exception e) {
			throw new ExcecaoCarimbo("excecao.x509.carimbo.decodificacao", e);
		}
	}

	/**
	 * Obtem a CMSSignedData a patir do InputStream.
	 * 
	 * @param asn1CMSSignedData
	 * @return referencia do CMSSignedData.
	 * @throws ExcecaoCarimbo
	 */
	private static CMSSignedData parseCmsSignedData(InputStream asn1CMSSignedData) throws ExcecaoCarimbo {
		CMSSignedData cmsSignedData;
		try {
			cmsSignedData = new CMSSignedData(asn1CMSSignedData);
		} catch (CMSException e) {
			throw new ExcecaoCarimbo("excecao.x509.carimbo.decodificacao", e);
		}
		return cmsSignedData;
	}

	/**
	 * Obtem o certificado do assinante, ou null se não for encontrado ou não puder ser lido.
	 * 
	 * @param signedData
	 * @param signerInformation
	 * @return referencia do X509Certificado.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static X509Certificado findCertificateOrNull(CMSSignedData signedData, SignerInformation signerInformation) {
		Store certStore = signedData.getCertificates();
		// Store.getMatches(null) returns every certificate in the SignedData.
		Collection certSet = certStore.getMatches(null);
		for (Iterator it = certSet.iterator(); it.hasNext();) {
			Object object = it.next();
			if (object instanceof X509CertificateHolder) {
				X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) object;
				// The first certificate matching the signer identifier wins; a match that cannot
				// be parsed gives null instead of trying later matches.
				if (signerInformation.getSID().match(x509CertificateHolder)) {
					try {
						return new X509Certificado(new ByteArrayInputStream(x509CertificateHolder.getEncoded()));
					} catch (Exception e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Obtem o SignerInformation a partir do CMSSignedData.
	 * 
	 * @param cmsSignedData
	 * @return referencia do SignerInformation.
	 */
	private static SignerInformation getFirstSignerInformation(CMSSignedData cmsSignedData) {
		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Iterator<SignerInformation> it = signers.getSigners().iterator();
		// Only the first signer is considered; with no signers next() throws
		// NoSuchElementException.
		return it.next();
	}

	/**
	 * Obtém o status do PKIStatusInfo do carimbo.
	 * 
	 * @return status do carimbo
	 */
	public int getPKIStatusInfo() {
		return pkiStatus;
	}

	/**
	 * Obtem o Byte array do Token (o SignedData codificado).
	 * 
	 * @return referencia do Byte array
	 * @throws ExcecaoCarimboInvalido
	 */
	public byte[] getBytes() throws ExcecaoCarimboInvalido {
		try {
			// The token the instance keeps, as getEncoded or assinatura; an empty array when there
			// is none, as for a status of 2 or more.
			byte[] dados = getEncoded();
			if (dados == null) {
				dados = assinatura;
			}
			if (dados != null) {
				return dados;
			}
			return new byte[] {};
		} catch (Exception e) {
			throw new ExcecaoCarimboInvalido("Erro ao manipular carimbo!", e);
		}

	}

	/**
	 * Obtem o Byte array codificado a partir da do Token do SignedData.
	 * 
	 * @return referencia do Byte array
	 */
	public byte[] getEncoded() {
		byte[] encoded = null;
		// null when no CMSSignedData was kept, as for the response and getInstance constructors;
		// an empty array when encoding fails.
		if (cmsSignedData != null) {
			try {
				encoded = cmsSignedData.getEncoded();
			} catch (IOException ex) {
				encoded = new byte[] {};
			}
		}
		return encoded;
	}

	/**
	 * Verifica a presença do OID matched com id-kp-timeStamping.
	 * 
	 * @return retorna se possui OID = id-kp-timeStamping.
	 */
	public boolean possuiOIDTimeStamp() {
		return possuiTimeStampOid;
	}

	/**
	 * Verifica se o hash é igual ao hash contido no carimbo.
	 * 
	 * @param hash
	 *            Hash utilizado para verificacao de similaridade.
	 * @throws ExcecaoCarimboHashDiferente
	 *             Quando o hash fornecido é nulo ou diferente do contido no carimbo
	 * @throws ExcecaoCarimboTSTInfoInvalido
	 *             Quando o TSTInfo é nulo
	 */
	public void verificarHashConteudoOriginal(byte[] hash) throws ExcecaoCarimboHashDiferente, ExcecaoCarimboTSTInfoInvalido {

		if (hash == null) {
			throw new ExcecaoCarimboHashDiferente("O hash fornecido para verificação é nulo!");
		}

		if (tstInfo == null) {
			throw new ExcecaoCarimboTSTInfoInvalido("O TSTInfo é nulo!");
		}

		// The hash must match the one in TSTInfo byte for byte; it is not recomputed here.
		if (!Arrays.equals(hash, tstInfo.getHash())) {
			throw new ExcecaoCarimboHashDiferente();
		}
	}

	/**
	 * Obtém o FailureInfo do pacote de status do carimbo.
	 * 
	 * @return os detalhes do erro.
	 */
	public int getPKIFailureInfo() {
		if (this.pkiStatusInfo != null && this.pkiStatusInfo.getFailInfo() != null) {
			return pkiStatusInfo.getFailInfo().intValue();
		} else {
			// Returned when there is no status info or no failInfo.
			return 0x0400000;
		}
	}

	/**
	 * Obtém uma descrição do erro do pacote de status.
	 * 
	 * @return descrição do erro.
	 */
	public String getPKIFailureInfoDescricao() throws ExcecaoCarimboPKIStatusInfo {
		try {
			// A description exists only for status above 1. Every failure, including the one
			// thrown here and a missing status string, is rewrapped with its own message.
			if (this.getPKIStatusInfo() > 1) {
				return pkiStatusInfo.getStatusString().getStringAt(0).getString();
			} else {
				throw new ExcecaoCarimboPKIStatusInfo("Carimbo válido! Não possui descrição de erro FailureInfo");
			}
		} catch (Exception e) {
			throw new ExcecaoCarimboPKIStatusInfo(e.getMessage(), e);
		}
	}

	/**
	 * Devolve o hash SHA1 do certificado do carimbo.
	 * 
	 * @return bytes do hash do certificado.
	 */
	public byte[] getHashCertificado() {
		// Requires certificado to be set; it can be null after the SignedData constructor.
		return certificado.getHashCertificado(AlgoritmoHash.SHA1);
	}

	/**
	 * Obtém a assinatura do carimbo, em bytes.
	 * 
	 * @return assinatura do carimbo em bytes.
	 * 
	 */
	public byte[] getAssinatura() {
		return assinatura;
	}

	/**
	 * Verifica assinatura do carimbo.
	 * 
	 * @param certificadoAssinatura
	 *            Certificado do qual verificar a assinatura. Se null, é considerado o do carimbo.
	 * 
	 * @return true se a assinatura for válida.
	 * 
	 */
	public boolean verificaAssinatura(X509Certificado certificadoAssinatura) {
		boolean assinaturaValida = false;
		// Without encoded SignedData, as after the SignedData constructor or a status of 2 or
		// more, the result is false.
		if (getAssinatura() != null) {
			try {
				CMSSignedData cmsSignedData = new CMSSignedData(getAssinatura());
				SignerInformation signerInformation = getFirstSignerInformation(cmsSignedData);
				X509Certificado cert = certificadoAssinatura;
				// With no certificate given, the one in the SignedData is used; any failure,
				// including its absence, yields false.
				if (cert == null) {
					cert = findSignerCertificate(cmsSignedData, signerInformation);
				}
				assinaturaValida = verifySignature(cert, signerInformation);
			} catch (Exception e) {
				assinaturaValida = false;
			}
		}
		return assinaturaValida;
	}

	/**
	 * Verifica assinatura do carimbo.
	 * 
	 * @return true se a assinatura for válida.
	 * 
	 */
	public boolean verificaAssinatura() {
		return verificaAssinatura(certificado);
	}

	/**
	 * Obtém o primeiro valor de um atributo codificado em DER.
	 * 
	 * @param attribute
	 *            Atributo.
	 * @return DER Codificado.
	 */
	private static byte[] extractEncodedValue(Attribute attribute) {
		byte[] dadosAssinados = null;
		ASN1Encodable element = attribute.getAttrValues().getObjectAt(0);
		if (element instanceof ASN1Sequence || element instanceof ContentInfo) {
			try {
				dadosAssinados = element.toASN1Primitive().getEncoded(ASN1Encoding.DER);
			} catch (IOException e) {
				dadosAssinados = null;
			}
		}
		return dadosAssinados;
	}

	/**
	 * Verifica a assinatura com a chave pública do X509Certificado, usando o provider "BC".
	 * 
	 * @param cert
	 *            X509Certificado.
	 * @param signerInformation
	 *            SignerInformation.
	 * @return boolean A flag true da assinatura é válida, false se a assinatura é inválida.
	 */
	private static boolean verifySignature(X509Certificado cert, SignerInformation signerInformation) {
		JcaSimpleSignerInfoVerifierBuilder jcaBuilder = new JcaSimpleSignerInfoVerifierBuilder();
		try {
			// Any error, such as a null certificate or an unusable key, is reported as false
			// instead of thrown.
			return signerInformation.verify(jcaBuilder.setProvider("BC").build(cert.getX509Certificate().getPublicKey()));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Define os algoritmos a partir do assinante e, se solicitado, verifica a assinatura do
	 * carimbo.
	 * 
	 * @param cmsSignedData
	 *            CMSSignedData.
	 * @param verificarCertificado
	 *            Flag para verificar a assinatura com o certificado do assinante.
	 * @throws ExcecaoCarimbo
	 *             Quando o certificado não é encontrado ou a assinatura é inválida.
	 */
	private void configureSigner(CMSSignedData cmsSignedData, boolean verificarCertificado) throws ExcecaoCarimbo {
		// Algorithms are always taken from the first signer; certificate lookup and verification
		// happen only when requested.
		SignerInformation signerInformationB = getFirstSignerInformation(cmsSignedData);
		this.algAssinatura = AlgoritmoAssinatura.getAlgoritmo(signerInformationB.getEncryptionAlgOID());
		this.algHash = AlgoritmoHash.getAlgoritmo(signerInformationB.getDigestAlgOID());

		if (verificarCertificado) {
			// verifica a assinatura
			if (this.certificado == null) {
				this.certificado = findSignerCertificate(cmsSignedData, signerInformationB);
			}

			// Set before the signature check, so it holds even when the check throws; it stays
			// false when verification is not requested.
			this.possuiTimeStampOid = hasTimeStampingUsage(this.certificado);

			if (!verifySignature(this.certificado, signerInformationB)) {
				throw new ExcecaoCarimboAssinaturaInvalida();
			}

		}

	}

	/**
	 * Método utilizado para recuperar a informação do TSTInfo a partir do DERSequence.
	 * 
	 * @param dERSequence
	 *            DERSequence.
	 * @see Carimbo#Carimbo(java.io.InputStream, boolean)
	 * @see Carimbo#Carimbo(byte[], boolean)
	 * @see Carimbo#Carimbo(java.io.InputStream, byte[], int)
	 * @see Carimbo#Carimbo(java.io.InputStream, byte[], int, boolean)
	 * @throws ExcecaoCarimbo
	 *             Quando o TSTInfo não pode ser lido.
	 */
	private void loadTstInfo(ASN1Sequence dERSequence) throws ExcecaoCarimbo {
		// Path: element 1 is ContentInfo, its element 1 the [0] SignedData, and element 2 of that
		// the encapContentInfo handed to TSTInfo. A different structure throws ClassCastException,
		// which escapes the constructors unwrapped.
		ASN1Sequence contentInfo = (ASN1Sequence) dERSequence.getObjectAt(1);
		ASN1TaggedObject taggedObject = (ASN1TaggedObject) contentInfo.getObjectAt(1);
		ASN1Sequence derSequence = (ASN1Sequence) taggedObject.getObject();
		final ASN1Sequence encapContentInfo = (ASN1Sequence) derSequence.getObjectAt(2);
		this.tstInfo = new TSTInfo(encapContentInfo);
	}

	/**
	 * Método utilizado para obter o SignedData codificado do carimbo.
	 * 
	 * @param dERSequence
	 *            Sequencia DER.
	 * @throws IOException
	 *             Exceção de saída e entrada de dados.
	 */
	private void extractSignedData(ASN1Sequence dERSequence) throws IOException {
		// Re-encodes element 1 in DER; the bytes become assinatura, used to build the
		// CMSSignedData and by verificaAssinatura.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DEROutputStream derOutputStream = new DEROutputStream(byteArrayOutputStream);

		// codifica o SignedData do carimbo em DER
		ASN1Primitive derObject = dERSequence.getObjectAt(1).toASN1Primitive();
		derOutputStream.writeObject(derObject);
		derOutputStream.close();
		this.assinatura = byteArrayOutputStream.toByteArray();
	}

	/**
	 * Lê o PKIStatusInfo da primeira posição da sequência e guarda o status. A informação do
	 * pacote de status estará contida em {@link Carimbo#pkiStatusInfo}.
	 * 
	 * @param dERSequence
	 *            Sequencia DER.
	 * @throws ExcecaoCarimboInvalido
	 *             Quando a primeira posição não é um DERSequence.
	 */
	private void loadPkiStatus(ASN1Sequence dERSequence) throws ExcecaoCarimboInvalido {
		// pkiStatus is only set here; constructors that skip this leave it 0.
		if (dERSequence.getObjectAt(0) instanceof ASN1Sequence) {
			ASN1Sequence derSequenceI = (ASN1Sequence) dERSequence.getObjectAt(0);
			this.pkiStatusInfo = PKIStatusInfo.getInstance(derSequenceI);
			this.pkiStatus = pkiStatusInfo.getStatus().intValue();
		} else {
			throw new ExcecaoCarimboInvalido("Carimbo no formato invalido. Esperado DERSequence, encontrado " + dERSequence.getObjectAt(0).getClass());
		}
	}

	/**
	 * Verifica se o certificado possui o TimeStamping associado.
	 * 
	 * @param x509Certificado
	 *            Certificado a ser analisado.
	 * 
	 * @return Resposta de existência do TimeStamping associado ao certificado.
	 */
	private static boolean hasTimeStampingUsage(X509Certificado x509Certificado) {
		// Requires a non-null certificate.
		return x509Certificado.existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING);
	}

	/**
	 * Obtem o certificado do assinante a partir dos certificados do SignedData.
	 * 
	 * @param signedData
	 *            SignedData do carimbo.
	 * @param signerInformation
	 *            Informações de assinatura.
	 * 
	 * @return Certificado.
	 * @throws ExcecaoCarimbo
	 *             Quando o certificado não é encontrado ou não pode ser lido.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static X509Certificado findSignerCertificate(CMSSignedData signedData, SignerInformation signerInformation) throws ExcecaoCarimbo {
		Store certStore = signedData.getCertificates();
		Collection certSet = certStore.getMatches(null);
		for (Iterator it = certSet.iterator(); it.hasNext();) {
			Object object = it.next();
			if (object instanceof X509CertificateHolder) {
				X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) object;
				if (signerInformation.getSID().match(x509CertificateHolder)) {
					try {
						return new X509Certificado(new ByteArrayInputStream(x509CertificateHolder.getEncoded()));
					} catch (Exception cce) {
						throw new ExcecaoCarimbo();
					}
				}
			}
		}
		// Reached only when no certificate matches the signer; a match that cannot be parsed
		// throws ExcecaoCarimbo instead.
		throw new ExcecaoCarimboSemCertificado();
	}

	/**
	 * Recupera o AlgoritmoAssinatura.
	 * 
	 * @return the algCifragem
	 */
	public AlgoritmoAssinatura getAlgCifragem() {
		// Same value as getAlgAssinatura.
		return algAssinatura;
	}

}
