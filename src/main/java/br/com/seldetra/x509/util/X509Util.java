package br.com.seldetra.x509.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.SignedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * API das funcoes utilitarias de certificados
 */
public class X509Util {

	private X509Util() {
	}
	
	/**
	 * Retorna o hash calculado a partir de um InputStream, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @return o hash gerado pelo algoritmo na forma de String
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static String calcularHashString(AlgoritmoHash algoritmo, InputStream data) throws ExcecaoX509UtilCalcularHash {
		// The default buffer is 256 * 1024 = 262144 bytes.
		return toHexString(calcularHash(algoritmo, data, 256 * 1024));
	}
	
	/**
	 * Retorna o hash calculado a partir de um InputStream, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @return o hash gerado pelo algoritmo
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static byte[] calcularHash(AlgoritmoHash algoritmo, InputStream data) throws ExcecaoX509UtilCalcularHash {
		return calcularHash(algoritmo, data, 256 * 1024);
	}

	/**
	 * Retorna o hash calculado a partir de um InputStream, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @param bufferSize - tamanho do buffer a ser utilizado durante o calculo do hash
	 * @return o hash gerado pelo algoritmo
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static byte[] calcularHash(AlgoritmoHash algoritmo, InputStream data, int bufferSize) throws ExcecaoX509UtilCalcularHash {
		Digest digester = null;
		byte[] result;

		switch (algoritmo) {
		case MD5:
			digester = new MD5Digest();
			break;
		case RIPEMD160:
			digester = new RIPEMD160Digest();
			break;
		case SHA1:
			digester = new SHA1Digest();
			break;
		case SHA224:
			digester = new SHA224Digest();
			break;
		case SHA256:
			digester = new SHA256Digest();
			break;
		case SHA384:
			digester = new SHA384Digest();
			break;
		case SHA512:
			digester = new SHA512Digest();
			break;
		default:
			break;
		}
		try {
			// A missing stream is rejected. An empty stream is hashed as empty input.
			if (data == null) {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.dados.indisponiveis");
			}
			
			byte[] buf = new byte[bufferSize];
			int n;
			
			// Reads until end of stream. The caller keeps ownership of the stream, and it is not
			// closed here.
			while (true) {
				n = data.read(buf);
				if (-1 == n) {
					break;
				}
				digester.update(buf, 0, n);
			}
			// The length follows the algorithm, for example 32 bytes for SHA256, which prints as
			// 64 hex characters.
			result = new byte[digester.getDigestSize()];
			digester.doFinal(result, 0);
			return result;
		} catch (Exception e) {
			throw new ExcecaoX509UtilCalcularHash(e);
		}
	}
	
	/**
	 * Retorna o hash calculado a partir de um InputStream, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @param bufferSize - tamanho do buffer a ser utilizado durante o calculo do hash
	 * @return o hash gerado pelo algoritmo na forma de String
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static String calcularHashString(AlgoritmoHash algoritmo, InputStream data, int bufferSize) throws ExcecaoX509UtilCalcularHash {
		return toHexString(calcularHash(algoritmo, data, bufferSize));
	}
	
	/**
	 * Retorna o hash calculado a partir de um ByteArray, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @return o hash gerado pelo algoritmo
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static byte[] calcularHash(AlgoritmoHash algoritmo, byte[] data) throws ExcecaoX509UtilCalcularHash {
		return calcularHash(algoritmo, new ByteArrayInputStream(data));
	}

	/**
	 * Retorna o hash calculado a partir de um ByteArray, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @return o hash gerado pelo algoritmo na forma de String
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static String calcularHashString(AlgoritmoHash algoritmo, byte[] data) throws ExcecaoX509UtilCalcularHash {
		return toHexString(calcularHash(algoritmo, data));
	}

	/**
	 * Retorna o hash calculado a partir de um ByteArray, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @param key - a chave que sera usada no calculo do hash central. Se nulo ou vazio, <br/>
	 * sera gerada uma chave aleatoria com o comprimento do algoritmo
	 * @return o hash gerado pelo algoritmo
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static byte[] calcularHashHMAC(AlgoritmoHash algoritmo, byte[] data, String key) 
			throws ExcecaoX509UtilCalcularHash {
		try {
			Mac mac;
			SecretKey skey;
			// Only MD5, SHA1, SHA256, SHA384 and SHA512 have an HMAC here. Any other value raises
			// an exception naming the algorithm.
			if (AlgoritmoHash.MD5 == algoritmo) {
				mac = Mac.getInstance("HmacMD5");
			} else if (AlgoritmoHash.SHA1 == algoritmo) {
				mac = Mac.getInstance("HmacSHA1");
			} else if (AlgoritmoHash.SHA256 == algoritmo) {
				mac = Mac.getInstance("HmacSHA256");
			} else if (AlgoritmoHash.SHA384 == algoritmo) {
				mac = Mac.getInstance("HmacSHA384");
			} else if (AlgoritmoHash.SHA512 == algoritmo) {
				mac = Mac.getInstance("HmacSHA512");
			} else {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.funcao.inexistente", algoritmo);
			}
			if ((null != key) && (key.isEmpty() == false)) {
				// The key text is turned into bytes with the platform default charset.
				skey = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
			} else {
				// With no key, a fresh random key is generated on each call. Two calls over the
				// same data then give different results, and the key is never returned.
				KeyGenerator kg = KeyGenerator.getInstance(mac.getAlgorithm());
				skey = kg.generateKey();
			}
		    mac.init(skey);
		    mac.update(data);
		    return mac.doFinal();
		} catch (Exception e) {
			throw new ExcecaoX509UtilCalcularHash(e);
		}
	}

	/**
	 * Retorna o hash calculado a partir de um ByteArray, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @param key - a chave que sera usada no calculo do hash central. Se nulo ou vazio, <br/>
	 * sera gerada uma chave aleatoria com o comprimento do algoritmo
	 * @return o hash gerado pelo algoritmo na forma de String
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static String calcularHashHMACString(AlgoritmoHash algoritmo, byte[] data, String key) 
			throws ExcecaoX509UtilCalcularHash {
		byte[] tmpResult;
		String result;

		// Upper-case hex, matching toHexString.
		tmpResult = Hex.encode(calcularHashHMAC(algoritmo, data, key));
		result = new String(tmpResult);
		return result.toUpperCase();
	}
	
	/**
	 * Retorna o hash calculado a partir de um ByteArray, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @return o hash gerado pelo algoritmo
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static byte[] calcularHashHMAC(AlgoritmoHash algoritmo, byte[] data) throws ExcecaoX509UtilCalcularHash {
		return calcularHashHMAC(algoritmo, data, null);
	}

	/**
	 * Retorna o hash calculado a partir de um ByteArray, usando o algoritmo especificado
	 * @param algoritmo - algoritmo de hash a ser usado
	 * @param data - os dados a serem usados no calculo do hash
	 * @return o hash gerado pelo algoritmo na forma de String
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static String calcularHashHMACString(AlgoritmoHash algoritmo, byte[] data) throws ExcecaoX509UtilCalcularHash {
		return toHexString(calcularHashHMAC(algoritmo, data));
	}
	
	
	/**
	 * Converte o certificado de uma string em Base64 para sua representacao X509Certificado
	 * @param  certificadoPacoteBase64 - certificado no formato String em Base64
	 * @return certificado no formato X509Certificado
	 * @throws ExcecaoX509 - caso o certificado seja invalido ou ocorra algum erro de leitura do certificado
	 */
	public static X509Certificado lerCertificadoBase64(String certificadoPacoteBase64) throws ExcecaoX509 {
		// A failure here comes from X509Certificado and surfaces as ExcecaoX509.
		return new X509Certificado(new ByteArrayInputStream(Base64.decode(certificadoPacoteBase64.getBytes())));
	}
	
	/**
	 * Converte uma LCR em Base64 para sua representação X509LCR
	 * @param lcrBase64 - lista de certificados revogados em base64
	 * @return  lista de certificados revogados no formato X509LCR
	 */
	public static X509LCR lerLCRBase64(String lcrBase64){

		CertificateFactory cf;
		X509CRL crl;
		X509LCR x509Lcr;

		try {
			cf = CertificateFactory.getInstance("X509");
			crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(
					Base64.decode(lcrBase64)));
			x509Lcr = new X509LCR(crl);
		} catch (Exception e) {
			// Any decoding or parsing failure yields null instead of an exception.
			return null;
		} 
		return x509Lcr;
	}

	/**
	 * Gera um numero inteiro aleatorio. O valor gerado esta no intervalo [0..desiredRange]
	 * @param desiredRange - intervalo desejado
	 * @return numero inteiro gerado
	 */
	public static BigInteger geraNumeroAleatorio(BigInteger desiredRange){
		// Cria uma nova instancia de SecureRandom
		// a partir dos parâmetros iniciais
		byte[] seed = SecureRandom.getSeed(2048);
		// Seeded from 2048 bytes taken from SecureRandom.getSeed.
		SecureRandom initialRandom = new SecureRandom(seed);

		// Gera um BigInteger aleatorio de 0 a intervalo
		// informado no parâmetro da funcao
		return BigIntegers.createRandomInRange(BigInteger.ZERO,
				desiredRange, initialRandom);
	}

	/**
	 * Converte para uma String Hexadecimal
	 * @param data
	 * @return String em Hexadecimal
	 */
	public static String toHexString(byte[] data) {
		byte[] tmpResult;
		String result;
		
		// Upper-cased. For example, {0x0A, (byte) 0xFF} gives "0AFF".
		tmpResult = toHexBytes(data);
		result = new String(tmpResult);
		return result.toUpperCase();
	}

	/**
	 * Converte para uma String Hexadecimal
	 * @param data - strings a converter em hexadecimal
	 * @return String em Hexadecimal
	 */
	public static String toHexString(String data) {
		byte[] tmpResult;
		String result;

		tmpResult = toHexBytes(data);
		result = new String(tmpResult);
		return result.toUpperCase();
	}
	
	/**
	 * Converte o ByteArray para o formato hexadecimal
	 * @param data - ByteArray
	 * @return ByteArray em formato hexadecimal
	 */
	public static byte[] toHexBytes(String data) {
		// Hex of the string's bytes in the platform default charset.
		return Hex.encode(data.getBytes());
	}

	/**
	 * Converte o ByteArray para o formato hexadecimal
	 * @param data - ByteArray
	 * @return ByteArray em formato hexadecimal
	 */
	public static byte[] toHexBytes(byte[] data) {
		return Hex.encode(data);
	}
	
	/**
	 * Converte data para UTC/GMT
	 * @param dataParaAConverter - data a ser convertida
	 * @return data convertida no formato dd/MM/yyyy HH:mm:ss, ou vazio se a data for nula
	 */
	public static String converterParaDataUTC(Date dataParaAConverter){
		
		if (dataParaAConverter != null){
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// Offset zero with ID "Z", so the printed time is UTC. For example, 09:30 at UTC-3
			// prints as 12:30:00.
			sdf.setTimeZone(new SimpleTimeZone(0,"Z"));
			return sdf.format(dataParaAConverter);
		
		}else
			return "";

	}
	
	/**
	 * Converte a lista de certificados da aplicacao para o formato P7B
	 * @param certs - lista de certificados a converter
	 * @return os certificados no formato P7B
	 * @throws ExcecaoCertificado 
	 */
	public static byte[] criaP7B(List<X509Certificado> certs) 
			throws ExcecaoCertificado {
		try {
			CertificateFactory cf = CertificateFactory.getInstance(TIPO_X509);
			List<Certificate> bclist = new ArrayList<Certificate>();
			for (X509Certificado x509Certificado : certs) {
				java.security.cert.Certificate cert = x509Certificado.getX509Certificate();
				bclist.add(cert);
			}
			
			// The certificates keep the order of the given list.
			CertPath path = cf.generateCertPath(bclist);
			return path.getEncoded(FORMATO_PKCS7);
		
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCertificado(e);

		} catch (CertificateException e) {
			throw new ExcecaoCertificado(e);
		} 
	}
	
	/**
	 * Converte a lista de certificados java para o formato P7B
	 * @param certs - lista de certificados a converter
	 * @return stream de cadeia de certificados
	 * @throws ExcecaoCertificado 
	 */
	public static InputStream criaP7BStream(List<X509Certificado> certs) 
			throws ExcecaoCertificado {
		try {
			CertificateFactory cf = CertificateFactory.getInstance(TIPO_X509);
			List<Certificate> bclist = new ArrayList<Certificate>();
			for (X509Certificado x509Certificado : certs) {
				java.security.cert.Certificate cert = x509Certificado.getX509Certificate();
				bclist.add(cert);
			}

			CertPath path = cf.generateCertPath(bclist);
			return new ByteArrayInputStream(path.getEncoded(FORMATO_PKCS7));
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCertificado(e);
		} catch (CertificateException e) {
			throw new ExcecaoCertificado(e);
		} 
	}

	/**
	 * Converte o certificado de um arquivo P7B para uma lista de X509Certificado
	 * @param caminhoP7B
	 * @return lista de certificados de um arquivo P7B ou arquivos vazios
	 * @throws ExcecaoCertificado
	 */
	public static List<X509Certificado> getCertificadosDeP7B(InputStream caminhoP7B) 
			throws ExcecaoCertificado {
		
		// A null stream gives an empty list.
		if (caminhoP7B == null)
			return new ArrayList<X509Certificado>();
		List<X509Certificado> resposta = new ArrayList<X509Certificado>();

		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance(TIPO_X509);
			// The whole stream is read as a PKCS7-encoded certificate path.
			CertPath path = cf.generateCertPath(caminhoP7B, FORMATO_PKCS7);
			List<? extends Certificate> bclist = path.getCertificates();
			for (Certificate cert : bclist) {
				resposta.add(new X509Certificado(cert));
			}
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCertificadoInvalido(e);
		} catch (CertificateException e) {
			throw new ExcecaoCertificado(e);
		} catch (Exception e) {
			// Any other failure yields null, while certificate errors are thrown.
			return null;
		} 
		return resposta;
	}

	/**
	 * Realiza um cast de byte para int, com suporte para numeros nao-sinalizados
	 * @param value - valor a ser convertido
	 * @return numero inteiro
	 */
	public static int unsignedByteToInt(byte value)
	{
		// Keeps the low 8 bits, so (byte) 0xF0, which is -16, becomes 240.
		return value & 0xFF;
	}
	
	/**
	 * Remove as caracteres da string da forma abaixo
	 * [^0-9]*	
	 * @param numero
	 * @return numero
	 */
	public static String removeNaoDigitos(final String numero) {
		
		if (numero == null)
			return null;

		// Every character that is not a digit is removed. For example, "123.456-78" becomes
		// "12345678".
		return numero.replaceAll("\\D", "");
	}
	
	/**
	 * Buffers the stream, then tries CMS, then XML, then PDF, in that order. Returns null if the
	 * stream cannot be buffered or matches none of them.
	 */
	public static PadraoAssinatura getPadraoAssinatura(InputStream streamAssinatura) {
		
		FileHandlerOutputStream assinatura;

		try {
			assinatura = UteisIO.getFileHandlerOutputStream(streamAssinatura);
		} catch (IOException e) {
			return null;
		}
		
		PadraoAssinatura resposta = null;
		
		if (isCMS(assinatura.getInputStream())){
			resposta = getPadraoCMS(assinatura);
		}else if(isXML(assinatura.getInputStream())){
			resposta = getPadraoXML(assinatura);
		}else if(isPDF(assinatura.getInputStream())){
			resposta = PadraoAssinatura.PDF;
		}else{
			resposta = null;
		}

		// Closed before returning, whatever the result.
		assinatura.closeQuietly();

		return resposta;
	}

	private static PadraoAssinatura getPadraoXML(FileHandlerOutputStream assinatura) {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db;
		Document documentoAssinatura;
		Node resultado;
		try {
			desabilitarEntidadesExternas(dbf);
			db = dbf.newDocumentBuilder();
			documentoAssinatura = db.parse(assinatura.getInputStream());
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			// Matched by local name and namespace, so any prefix counts. The policy element marks
			// XAdES, and a signature without it is plain XML.
			resultado = (Node) xpath.compile("//*[local-name()='SignaturePolicyIdentifier' and namespace-uri()='http://uri.etsi.org/01903/v1.3.2#']").evaluate(documentoAssinatura, XPathConstants.NODE);
			
			if (resultado == null){
				return PadraoAssinatura.XML;
			}
			return PadraoAssinatura.XADES;
		} catch (Exception e) {
			return null;
		}

	}

	private static PadraoAssinatura getPadraoCMS(FileHandlerOutputStream assinatura) {

		DERObjectIdentifier oid = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.15");
		PadraoAssinatura resposta = null;
		CMSSignedData cms = null;
		
		try {
			// If parsing fails, cms stays null and the method returns null.
			cms = new CMSSignedData(assinatura.getInputStream());
		} catch (CMSException e) {
		}
		
		if ( cms != null ){

			SignerInformationStore signerInformationStore = cms.getSignerInfos();
			Collection<SignerInformation> signerInformations = signerInformationStore.getSigners();
			// With no signers the flag stays false, so the result is CMS.
			boolean cades = false;

			// CAdES somente se todos os assinantes possuirem o atributo de politica de assinatura
			for (SignerInformation signer: signerInformations){
				AttributeTable atributos = signer.getSignedAttributes();
				// This OID is the signature-policy attribute the comment above refers to. Only
				// signed attributes are looked at.
				Attribute attr = (atributos != null) ? atributos.get(oid) : null;
				cades = attr != null;
				if (!cades)
					break;
			}
			
			if (cades)
				return PadraoAssinatura.CADES;
			return PadraoAssinatura.CMS;
		}
		
		return resposta;
	}

	private static boolean isPDF(InputStream streamAssinatura) {
		
		Scanner s = new Scanner(streamAssinatura);
		
		if(s.hasNextLine()) {
			
			// Only the first line is checked, and it must contain "%PDF-".
			if(s.nextLine().contains("%PDF-"))			
				return true;
			else
				return false;
		} else
				return false;
	}

	/**
	 * True when the stream holds a ContentInfo whose content parses as SignedData. Any Throwable,
	 * including a ClassCastException, gives false.
	 */
	public static boolean isCMS(InputStream streamAssinatura) {

		if (streamAssinatura == null)
			return false;
		
		try{
			ASN1StreamParser asn1 = new ASN1StreamParser(streamAssinatura);
			ASN1SequenceParser content = (ASN1SequenceParser) asn1.readObject();
			ContentInfoParser contentInfoParser = new ContentInfoParser(content);
			ASN1Encodable signedData = contentInfoParser.getContent(DERTags.SEQUENCE);
			
			SignedDataParser signedDataParser = SignedDataParser.getInstance(signedData);
			
			return true;
		}catch (Throwable t) {
		  return false;
		}
	}
	
	/**
	 * True only if the whole stream parses as XML. External entities are disabled first.
	 */
	public static boolean isXML(InputStream streamAssinatura) {

		if (streamAssinatura == null)
			return false;
		
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			desabilitarEntidadesExternas(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.parse(streamAssinatura);
			
			return true;
		}catch (Throwable t) {
		  return false;
		}
	}

	// Impede a resolucao de entidades e DTDs externos durante a leitura do XML
	private static void desabilitarEntidadesExternas(DocumentBuilderFactory dbf) throws Exception {
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
	}

	/**
	 * Returns true only when the encapsulated content is present. Any parse failure leaves the
	 * result false.
	 */
	public static boolean isAttached(InputStream streamAssinatura) {

		boolean resposta = false;
		
		try{
			
			ASN1StreamParser asn1 = new ASN1StreamParser(streamAssinatura);
			ASN1SequenceParser content = (ASN1SequenceParser) asn1.readObject();
			ContentInfoParser contentInfoParser = new ContentInfoParser(content);
			ASN1Encodable signedData = contentInfoParser.getContent(DERTags.SEQUENCE);
			
			SignedDataParser signedDataParser = SignedDataParser.getInstance(signedData);
			ASN1SetParser set = signedDataParser.getDigestAlgorithms();
			ASN1Encodable anythingHere;
			
			// The stream parser reads in order, so the digest algorithm set must be drained before
			// the encapsulated content info can be reached.
			while ((anythingHere = set.readObject()) != null) {
				anythingHere.toASN1Primitive();
			}
			
			ContentInfoParser encapContentInfo = signedDataParser.getEncapContentInfo();
			// Tag 4 is the ASN.1 OCTET STRING. It is null when the content is detached.
			ASN1OctetStringParser octString = (ASN1OctetStringParser) encapContentInfo.getContent(4);
			
		    // o conteudo assinado esta encapsulado
		    if(octString != null) {
		    	resposta = true;
		    }
			
		}catch (Throwable t) {
		}

		return resposta;
	}
	
	/**
	 * Any failure, including a missing URL, yields null.
	 */
	public static List<X509Certificado> getCadeiaPorAIA(X509Certificado cert, Proxy proxy){

		try{
			URL url = cert.getURLServicoCadeia();
			return getCadeiaPorURL(proxy, url);
		}catch(Exception e){
			return null;
		}
	}
	
	public static List<X509Certificado> getCadeiaPorAIA(X509CertificadoAtributo cert, Proxy proxy){

		try{
			URL url = cert.getURLAIA();
			return getCadeiaPorURL(proxy, url);
		}catch(Exception e){
			return null;
		}
	}
	
	private static List<X509Certificado> getCadeiaPorURL(Proxy proxy, URL url) throws ExcecaoComunicacao, ExcecaoX509{

		String protocol;
		ComunicacaoHTTP http;
		InputStream arquivoP7B;
		List<X509Certificado> resposta;
		
		if (url == null) {
			return null;
		}
		
		protocol = url.getProtocol();
		
		// This is a full match, so only "http" and "https" pass. Other protocols return null.
		if (protocol.matches("https{0,1}") == false) {
			return null;
		}
		
		http = new ComunicacaoHTTP();
		
		if (proxy != null) {
			http.setProxy(proxy);
		}

		if ("https".equals(protocol)) {
			http.setIgnorarValidacaoSSL(false);
		}

		// On Java 1.6, TLSv1 is forced by a JVM-wide system property, which affects every later
		// HTTPS connection in the process.
		if( System.getProperty("java.version").startsWith("1.6") ){
			System.setProperty("https.protocols", "TLSv1");
		}

		arquivoP7B = http.baixarArquivoStream(url);
		byte[] conteudo = null;
		try {
			if (arquivoP7B != null) {
				conteudo = IOUtils.toByteArray(arquivoP7B);
			}
			// getCertificadosDeP7B returns null on non-certificate errors. So the
			// single-certificate fallback below runs only when it throws.
			resposta = getCertificadosDeP7B(conteudo == null ? arquivoP7B : new ByteArrayInputStream(conteudo));
		} catch (Exception e) {
			X509Certificado cerPemDer;
			cerPemDer = new X509Certificado(conteudo == null ? arquivoP7B : new ByteArrayInputStream(conteudo));
			if (cerPemDer.getX509Certificate() == null) {
				resposta = null;
			} else {
				resposta = Collections.singletonList(cerPemDer);
			}
		} finally {
			// The downloaded stream is closed after both attempts.
			IOUtils.closeQuietly(arquivoP7B);	
		}
		return resposta;
	}
	
	/**
	 * Metodo utilizado para verificar e ordenar uma cadeia de certificacao 
	 * a partir de um conjunto de certificados 
	 * 
	 * @param certificado - certificado para o qual será encontrada uma cadeia
	 * @param certs - lista de candidatos a cadeia
	 * 
	 * @return cadeia de certificacao
	 */
	public static List<X509Certificado> ordenarCadeiaCertificacaoRepositorio(X509Certificado certificado, List<X509Certificado> certs) {

		X509Certificado proximo;
		String skiR;
		X509DistinguishedName s;
		X509DistinguishedName i;
		List<X509Certificado> cadeiaOrdenada = new ArrayList<X509Certificado>();
		
		if (certificado == null) {
			return cadeiaOrdenada;
		}
		
		if (!certs.isEmpty()) {
			try {
				// Removendo o certificado de lista de certificados da cadeia para que não seja iterado.
				if (certs.contains(certificado)) {
					// Removed so the certificate cannot be chosen as its own issuer.
					certs.remove(certificado);
				}
				
				// Para todos os certificados no repositório, verificar quem é a autoridade certificadora.
				while (!certs.isEmpty()) {
					Iterator<X509Certificado> iterator = certs.iterator();
					boolean encontrou = false;
					
					while(iterator.hasNext()) {
						proximo = iterator.next();
						
						if (proximo != null) {
							// The issuer test goes in this order: authority key identifier against
							// the candidate's subject key identifier; issuer DN against subject DN
							// when there is no authority key; and finally isEmitido.
							skiR = certificado.getChaveDaAutoridade();
							s = new X509DistinguishedName(
									certificado.getEmissorDN());
							i = new X509DistinguishedName(
									proximo.getAssuntoDN());
							
							if ((skiR != null) && proximo.getChaveDeEntidade().equals(skiR)) {
								cadeiaOrdenada.add(proximo);
								// The found issuer becomes the current certificate, so one pass
								// can add several links if they appear in order.
								certificado = proximo;
								iterator.remove();
								certs.remove(proximo);
								encontrou = true;
							} else if ((skiR == null) && i.equals(s)) {
								cadeiaOrdenada.add(proximo);
								certificado = proximo;
								iterator.remove();
								certs.remove(proximo);
								encontrou = true;
							} else if (certificado.isEmitido(proximo)) {
								cadeiaOrdenada.add(proximo);
								certificado = proximo;
								iterator.remove();
								certs.remove(proximo);
								encontrou = true;
							}
						}
					}
					
					// Nenhum emissor encontrado nesta passagem: os restantes nao pertencem a cadeia
					if (!encontrou) {
						break;
					}
				}
				
			} catch (Exception e) {
				// On any error, the chain built so far is returned.
				return cadeiaOrdenada;
			}
		}
			
		return cadeiaOrdenada;
	}

	/**
	 * Same mapping as in calcularHash. An algorithm not listed gives null.
	 */
	private static Digest criarDigest(AlgoritmoHash algoritmo) {
		
		Digest digester = null;
		switch (algoritmo) {
		case MD5:
			digester = new MD5Digest();
			break;
		case SHA1:
			digester = new SHA1Digest();
			break;
		case SHA256:
			digester = new SHA256Digest();
			break;
		case SHA384:
			digester = new SHA384Digest();
			break;
		case SHA512:
			digester = new SHA512Digest();
			break;
		case RIPEMD160:
			digester = new RIPEMD160Digest();
			break;
		case SHA224:
			digester = new SHA224Digest();
			break;
		default:
			break;
		}
		
		return digester;
	}
	
	// CONSTANTES
	
	private static final String TIPO_X509 = "X.509";
	
	/**
	 * Platform path separator, read once at class load.
	 */
	public static final String BARRA_SO = System.getProperty("file.separator");
	
	private static final String FORMATO_PKCS7 = "PKCS7";
}
