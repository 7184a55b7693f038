package br.com.seldetra.x509.carimbo.asn1;

import br.com.seldetra.x509.carimbo.Alvara;
import br.com.seldetra.x509.carimbo.enums.BRyAtributosTSTInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.encoders.Hex;

/**
 * Classe Usada para fazer o parse do TSTInfo
 * O arquivo gerado pelo carimbo do tempo é processado pelo Bouncy Castle
 * mas a leitura dos dados é feita usando uma classe propria. 
 */
public class TSTInfo
{
	/** Versao do arquivo gerado pelo carimbo*/	
 	private int versao;
 	
 	/** Política usada para gerar o identificador*/
 	private String policyID;
 	
 	/** Algoritmo usado para gerar o hash */
 	private AlgoritmoHash hashAlgorithm;
 	
 	/** Hash gerado do arquivo */
 	private byte[] hash;
 	
 	/** Numero serial gerado na resposta do carimbo do tempo */
 	private BigInteger numeroSerial;
 	
 	/** Valor da data do carimbo */
 	private String genTime;
 	
	/** Valor da data do carimbo em Date */
	private Date genDate;
 	
 	/** Precisao em segundos */
 	private int precisaoSegundos;
 	
 	/** Precisao em millisegundos */
 	private int precisaoMilis;
 	
 	/** Precisao em micros segundos */
 	private int precisaoMicros;
 	
 	/** Ordering do Carimbo do tempo */
 	private boolean ordering;
 	
 	/** Valor do Nonce do carimbo */
 	private BigInteger nonce;
 	
	/** Usado para obter o DN da Autoridade Certificadora */
 	private GeneralName tsaGeneralName;
 	
 	/** Alvara Completo como extensão do Carimbo */
 	private Alvara extensaoAlvaraCompleto=null;
 	
 	/** Alvara Hash como extensão */
 	private String extensaoAlvaraHash = null;
 	
 	/** Valor da extensão do encadeamento */
 	private String extensaoEncadeamento = null;
 	
 	/** Algoritmo usado para gerar o hash do encadeamento */
 	private AlgoritmoHash algoritmoHashEncadeamento;

	/**
	 * Cria um novo carimbo do tempo. 
	 * 
	 * @param is InputStream contendo o TSTInfo
	 * @throws ExcecaoCarimbo 
	 */
	public TSTInfo(InputStream is) throws ExcecaoCarimbo 
	{	
		if(is == null)
			throw new ExcecaoCarimboTSTInfoInvalido("TSTinfo não informado");
		
		parse(is);
		
	}
	
	public TSTInfo(ASN1Sequence sequencia) throws ExcecaoCarimboTSTInfoInvalido {
		if (sequencia == null)
		{
			throw new ExcecaoCarimboTSTInfoInvalido("TSTinfo não informado");
		}
		
		// Expects the encapsulated content layout, where element 1 is a tagged object wrapping an
		// OCTET STRING with the DER TSTInfo. A different shape fails here with ClassCastException,
		// not with ExcecaoCarimboTSTInfoInvalido.
		ASN1TaggedObject encapsulatedContent = (ASN1TaggedObject)sequencia.getObjectAt(1);

		DEROctetString eContent = (DEROctetString)encapsulatedContent.getObject();
			
		parse(new ByteArrayInputStream(eContent.getOctets()));
	}
	
	/**
	 * Faz o parse do TSTInfo 
	 * 
	 * @param tstInfo InputStream contendo o TSTInfo
	 * @throws ExcecaoCarimboTSTInfoInvalido 
	 */ 
	private void parse(InputStream tstInfo) throws ExcecaoCarimboTSTInfoInvalido 
	{
		//Inicia processo de parse do Carimbo
		ASN1InputStream asn1is = null;
		try 
		{
			asn1is = new ASN1InputStream(tstInfo);

			ASN1Sequence seq = (ASN1Sequence)asn1is.readObject();
			
			// The first five elements are read in fixed order: version, policy, message imprint,
			// serial number, genTime. A missing one makes nextElement throw, and the catch below
			// turns that into ExcecaoCarimboTSTInfoInvalido.
			Enumeration objects = seq.getObjects();

			//Versao	
			DERInteger version = DERInteger.getInstance(objects.nextElement());
			  
			versao = version.getValue().intValue();

			//Policy OID	
			DERObjectIdentifier policyOID = DERObjectIdentifier.getInstance(objects.nextElement());
			policyID = policyOID.getId();
			
			//Message Imprint
			MessageImprint mi = MessageImprint.getInstance(objects.nextElement());
			
			hashAlgorithm = AlgoritmoHash.getAlgoritmo(mi.getHashAlgorithm().getAlgorithm().getId());
			hash = mi.getHashedMessage();
			
			//Serial Number
			DERInteger serialNumber = DERInteger.getInstance(objects.nextElement());
			numeroSerial = serialNumber.getValue();
			
			//Timestamp
			DERGeneralizedTime got = DERGeneralizedTime.getInstance(objects.nextElement());
			setTime(got);
			
			//Valores padrão que depois serão sobrescritos caso eles estejam presentes no carimbo
			ordering = false;

			// Optional fields are recognised by ASN.1 type, not by position. SEQUENCE is accuracy,
			// BOOLEAN is ordering, INTEGER is nonce, [0] is the TSA name and [1] holds the
			// extensions. Absent ones keep their defaults: ordering false, precision fields 0,
			// nonce and TSA name null.
			while(objects.hasMoreElements()) 
			{
				ASN1Primitive obj = (ASN1Primitive)objects.nextElement();
				
				if (obj instanceof ASN1TaggedObject) 
				{
					ASN1TaggedObject derTagged = (ASN1TaggedObject)obj;
					
					int tag = derTagged.getTagNo();
					
					switch (tag) 
					{
						case 0:
							// The TSA name is explicitly tagged, unlike the implicit tags inside
							// Accuracy.
							tsaGeneralName= GeneralName.getInstance(derTagged, true);
							break;
						case 1:
							ASN1Sequence derSequenceExtension = (ASN1Sequence)derTagged.getObject();
							
							// Extensions arrive either as one extension, whose first element is an
							// OID, or as a sequence of extensions. In the nested case, entries
							// that are not sequences starting with an OID are skipped.
							if (derSequenceExtension.getObjectAt(0) instanceof DERObjectIdentifier)
							{
								parseExtension(derSequenceExtension);
							}
							//Quando Sequence dentro de sequence
							else 
							{
								for (int i = 0; i < derSequenceExtension.size(); i++) 
								{
									if (derSequenceExtension.getObjectAt(i) instanceof ASN1Sequence) 
									{
										ASN1Sequence derSequenceObject = (ASN1Sequence)derSequenceExtension.getObjectAt(i);
										
										if (derSequenceObject.getObjectAt(0) instanceof DERObjectIdentifier)
										{
											parseExtension(derSequenceObject);
										}
									}
								}
							}
							break;
						// Other tag numbers are ignored.
						default:
					}
				} 
				else if (obj instanceof ASN1Sequence) 
				{
					Accuracy accuracy = Accuracy.getInstance((ASN1Sequence)obj);
					
					precisaoSegundos = accuracy.getSeconds().getValue().intValue();
					precisaoMilis = accuracy.getMillis().getValue().intValue();
					precisaoMicros = accuracy.getMicros().getValue().intValue();
				} 
				else if (obj instanceof DERBoolean) 
				{
					DERBoolean derBoolean = DERBoolean.getInstance((DERBoolean)obj);
					ordering = derBoolean.isTrue();
				} 
				else if (obj instanceof DERInteger) 
				{
					DERInteger derNonce = DERInteger.getInstance((DERInteger) obj);
					nonce = derNonce.getValue();
				}
			}
			
		} catch(Exception e) {
			// Every failure, including class casts and missing elements, is reported with this
			// message key, and the cause keeps the original exception.
			throw new ExcecaoCarimboTSTInfoInvalido("excecao.x509.carimbo.tstinfo.invalido", e);
		}
		finally 
		{
			IOUtils.closeQuietly(asn1is);
		}
	}
	
	/**
     * Define a variável de data
     * 
     * @param dERGeneralizedTime
     *            Coleção do DER a ser convertida
     */
    private void setTime(DERGeneralizedTime dERGeneralizedTime) 
	{
        genTime = dERGeneralizedTime.getTime();
        
		try 
		{
			// genTime is always kept, but genDate stays null if the text cannot be parsed.
			// getGenDate may therefore return null while getGenTime still works.
			genDate = dERGeneralizedTime.getDate();
		} 
		catch (ParseException e) 
		{
			//Em caso de erro, a data em Date não é definida
		}
    }

	/**
     * Retorna a versão do TSTInfo.
     * 
     * @return versão do TSTInfo
     */
    public int getVersao() 
    {
        return versao;
    }

    /**
     * Retorna o OID da política da AC que gerou o carimbo
     * 
     * @return Policy OID
     */
    public String getPolicyID() 
	{
        return policyID;
    }

    /**
     * Retorna o algoritimo de Hash usado para Gerar o carimbo do tempo
     * 
     * @return Algoritmo de Hash
     */
    public AlgoritmoHash getAlgoritmoHash() 
	{
        return hashAlgorithm;
    }

    /**
     * Retorna hash do carimbo do tempo
     * 
     * @return Hash do carimbo
     */
    public byte[] getHash() 
	{
        return hash;
    }

    /**
     * Retorna o hash em formato Hexadecimal String
     * 
     * @return Hash do carimbo em Hexadecimal
     */
    public String getHashAsHexString() 
	{
        // Produces uppercase hex, while the extension hashes are stored in lowercase.
        return new String(Hex.encode(hash)).toUpperCase();
    }

    /**
     * Retorna o número serial do carimbo
     * 
     * @return Número serial do carimbo
     */
    public BigInteger getNumeroSerial() 
	{
        return numeroSerial;
    }

    /**
     * Get gen time, with the last nine characters (the time zone suffix)
     * replaced by "Z".
     * 
     * @return gentime String in zulu formart
     */
    public String getGenTime() 
	{
        // Drops a nine-character zone suffix such as GMT+00:00 and appends Z, so a value ending in
        // 120000GMT+00:00 ends in 120000Z. A string shorter than nine characters throws
        // StringIndexOutOfBoundsException.
        return genTime.substring(0, genTime.length() - 9) + "Z";
    }

    /**
     * Retorna a informação da data do carimbo como objeto Date
     * 
     * @return Objeto Date do carimbo
     */
    public Date getGenDate() 
	{
        return genDate;
    }

    /**
     * Retorna a precisão em segundos do carimbo
     * 
     * @return Precisão em segundos do carimbo
     */
    public int getPrecisaoSegundos() 
	{
        return precisaoSegundos;
    }

    /**
     * Retorna a precisão em milisegundos do carimbo
     * 
     * @return Precisão em milisegundos do carimbo
     */
    public int getPrecisaoMilis() 
	{
        return precisaoMilis;
    }

    /**
     * Retorna a precisão em microsegundos do carimbo
     * 
     * @return get precisão em microsegundos do carimbo
     */
    public int getPrecisaoMicros() 
	{
        return precisaoMicros;
    }

    /**
     * Obtem ordering se true or false
     * 
     * @return ordering
     */
    public boolean getOrdering() 
	{
        return ordering;
    }

    
    /**
     * Obtem valor do nonce definido no carimbo
     * 
     * @return nonce valor
     */
    public BigInteger getNonce() 
	{
       return nonce;
    }

    /**
     * Obtem o objeto GeneralName da Autoridade Certificadora
	 * 
     * @return GeneralName da AC
     */
    public GeneralName getTSAGN() 
	{
        return tsaGeneralName;
    }

    /**
     * Obtem o X509DistinguishedName da Autoridade Certificadora
	 * 
     * @return DN da AC
     */
    public X509DistinguishedName getTSADN() 
	{
		// Requires a TSA name that holds a directory name. When tag 0 was absent, tsaGeneralName
		// is null and this throws NullPointerException.
		return new X509DistinguishedName(X500Name.getInstance(tsaGeneralName.getName()).toString()); 

    }

    /**
     * OID para a extenção do ALVARA Completo
	 * 
     * @return String com o OID
     */
    public String getOidExtensaoAlvaraCompleto() 
	{
		return  BRyAtributosTSTInfo.ALVARA_COMPLETO.getOID();
    }

    /**
     * OID para a extenção do ALVARA HASH 
	 * 
     * @return String com o OID
     */
    public String getOidExtensaoAlvaraHash() 
	{
        return BRyAtributosTSTInfo.ALVARA_HASH.getOID();
    }

    /**
     * OID para a extenção de encadeamento 
	 * 
     * @return String com o OID
     */
    public String getOidExtensaoEncadeamento() 
	{
        return BRyAtributosTSTInfo.ENCADEAMENTO.getOID();
    }


    /**
     * Obtem o valor da extenção do ALVARA completo
     * 
     * @return retorna a extensao do alvara completo
     */
    public Alvara getValorExtensaoAlvaraCompleto() 
	{
        return extensaoAlvaraCompleto;
    }

    /**
     * Obtém o valor da extenção do ALVARA do Hash 
     * 
     * @return Extensão do ALVARA HASH
     */
    public String getValorExtensaoAlvaraHash() 
	{
        return extensaoAlvaraHash;
    }
    
    /**
     * Obtém o valor da extenção do Encadeamento 
     * 
     * @return Extensão do Encadeamente
     */
    public String getValorExtensaoEncadeamento() 
	{
        return extensaoEncadeamento;
    }

	/**
	 * Retorna o algoritmo de Hash utilizado para o encadeamento
	 * 
	 * @return Algoritmo Utilizado no Encadeamento
	 */
	public AlgoritmoHash getAlgoritmoHashEncadeamento() 
	{
		return algoritmoHashEncadeamento;
	}

	/**
	 * Faz o parse das extensões que possam estar presentes no carimbo do tempo
	 * 
	 * @param extensionSequence DerSequence contendo as informações da extensão
	 */
    private void parseExtension(ASN1Sequence extensionSequence) 
	{
        // Expects element 0 to be the OID and element 1 the OCTET STRING value. An extension seen
        // twice overwrites the earlier value, and unknown OIDs are ignored.
        String oid = ((DERObjectIdentifier) extensionSequence.getObjectAt(0)).getId();
		
        if (oid.equals(BRyAtributosTSTInfo.ALVARA_HASH.getOID())) 
		{
            DEROctetString dos = (DEROctetString) extensionSequence.getObjectAt(1);
            extensaoAlvaraHash = new String(Hex.encode(dos.getOctets()));
        } 
        else if (oid.equals(BRyAtributosTSTInfo.ALVARA_COMPLETO.getOID())) 
		{
            // Only this branch swallows failures, so a bad permit leaves extensaoAlvaraCompleto
            // null. Failures in the other two branches propagate and make the whole parse fail.
            try 
			{
                DEROctetString dos = (DEROctetString) extensionSequence.getObjectAt(1);
                extensaoAlvaraCompleto = new Alvara(new ByteArrayInputStream(dos.getOctets()));				
            } 
			catch (Exception e) 
			{
				// Caso ocorra a exceção, a extensão não será recuperada.
            }
        } 
        else if (oid.equals(BRyAtributosTSTInfo.ENCADEAMENTO.getOID())) 
		{
	        DEROctetString dos = (DEROctetString) extensionSequence.getObjectAt(1);
			// The octets hold a DER MessageImprint. Its hash is kept as lowercase hex and its
			// algorithm is stored separately.
			MessageImprint mESax = MessageImprint.getInstance(ASN1Sequence.getInstance(dos.getOctets()));
			extensaoEncadeamento = new String(Hex.encode(mESax.getHashedMessage()));
			algoritmoHashEncadeamento = AlgoritmoHash.getAlgoritmo(mESax.getHashAlgorithm().getAlgorithm().getId());
        } 
    }
}
