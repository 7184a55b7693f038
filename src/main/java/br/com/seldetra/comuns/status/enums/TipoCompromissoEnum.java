package br.com.seldetra.comuns.status.enums;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * 
 * Enumerador que define os tipos de compromisso permitidos pelo padrão CAdES.
 *
 */
public enum TipoCompromissoEnum {

	//: Prova de autoria da assinatura
	ProvaDeOrigem (PKCSObjectIdentifiers.id_cti_ets_proofOfOrigin, 
			"http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin"), 
	//: Prova de recebimento dos dados pelo verificador
	ProvaDeRecebimento(PKCSObjectIdentifiers.id_cti_ets_proofOfReceipt, 
			"http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt"), 
	//: Prova de entrega pelo verificador
	ProvaDeEntrega (PKCSObjectIdentifiers.id_cti_ets_proofOfDelivery, 
			"http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery"), 
	//: Prova de envio da assinatura pelo assinante
	ProvaDeEnvio(PKCSObjectIdentifiers.id_cti_ets_proofOfSender, 
			"http://uri.etsi.org/01903/v1.2.2#ProofOfSender"), 
	//: Aprovação dos dados
	ProvaDeAprovacao(PKCSObjectIdentifiers.id_cti_ets_proofOfApproval, 
			"http://uri.etsi.org/01903/v1.2.2#ProofOfApproval"), 
	//: Prova de autoria dos dados
	ProvaDeCriacao(PKCSObjectIdentifiers.id_cti_ets_proofOfCreation, 
			"http://uri.etsi.org/01903/v1.2.2#ProofOfCreation");

	/**
	 * Each constant pairs a CMS object identifier with the matching ETSI URI, so either form maps
	 * back to the same commitment type.
	 */
	private DERObjectIdentifier oid;
	private String uri;

	TipoCompromissoEnum(DERObjectIdentifier oid, String uri) {
		this.oid = oid;
		this.uri = uri;
	}

	/**
	 * Takes the identifier in dotted text form and builds the object identifier from it.
	 */
	TipoCompromissoEnum(String oid, String uri){
		this(new DERObjectIdentifier(oid), uri);
	}

	public DERObjectIdentifier getTipoCompromisso() {
		return oid;
	}

	/**
	 * Dotted text form of the identifier. This is the form getTipoCompromisso(String) compares.
	 */
	public String getOid() {
		return oid.getId();
	}

	public String getUri() {
		return uri;
	}

	/**
	 * 
	 * Método estático que recebe o OID do Compromisso e retorna o tipo enum relacionado a ele.
	 *
	 * @param oid - OID que representa o Compromisso.
	 * @return - Tipo Enum do compromisso.
	 */
	public static TipoCompromissoEnum getTipoCompromisso(String oid){

		// Linear scan over the six constants. It returns null when nothing matches, including for
		// a null oid, since equals(null) is false.
		for (TipoCompromissoEnum tipoCompromisso : values()) {
			if(tipoCompromisso.getOid().equals(oid)){
				return tipoCompromisso;
			}			
		}		
		return null;
	}

	/**
	 * 
	 * Método estático que recebe a URI do Compromisso e retorna o tipo enum relacionado a ela.
	 *
	 * @param uri - URI que representa o Compromisso.
	 * @return - Tipo Enum do compromisso.
	 */
	public static TipoCompromissoEnum getTipoCompromissoURI(String uri){

		// The whole URI must match exactly and case-sensitively. An unknown or null uri yields
		// null.
		for (TipoCompromissoEnum tipoCompromisso : values()) {
			if(tipoCompromisso.getUri().equals(uri)){
				return tipoCompromisso;
			}			
		}		
		return null;
	}	
}
