package br.com.seldetra.signer.base.enums;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe que representa o tipo de compromisso de uma assinatura.
 */
public enum TipoCompromisso {
  
  /* Lista de tipos de compromisso  */
  ProvaDeOrigem         (PKCSObjectIdentifiers.id_cti_ets_proofOfOrigin,  "http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin".intern()),
  /**
   * Each type pairs the CMS commitment OID with the URI used in XML signatures for the same
   * commitment.
   */
  ProvaDeRecebimento    (PKCSObjectIdentifiers.id_cti_ets_proofOfReceipt, "http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt".intern()),
  ProvaDeEntrega        (PKCSObjectIdentifiers.id_cti_ets_proofOfDelivery,"http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery".intern()),
  ProvaDeEnvio          (PKCSObjectIdentifiers.id_cti_ets_proofOfSender,  "http://uri.etsi.org/01903/v1.2.2#ProofOfSender".intern()),
  ProvaDeAprovacao      (PKCSObjectIdentifiers.id_cti_ets_proofOfApproval,"http://uri.etsi.org/01903/v1.2.2#ProofOfApproval".intern()),
  ProvaDeCriacao        (PKCSObjectIdentifiers.id_cti_ets_proofOfCreation,"http://uri.etsi.org/01903/v1.2.2#ProofOfCreation".intern());
  
  /** Tipo do compromisso. */
  private ASN1ObjectIdentifier tipoCompromisso;

  /** URI do tipo do compromisso. */
  private String uri;

  /**
   * Construtor do tipo compromisso.
   * 
   * @param tipoCompromisso Tipo do compromisso.
   * @param uri URI do tipo do compromisso.
   */
  private TipoCompromisso(ASN1ObjectIdentifier tipoCompromisso, String uri) {
    this.tipoCompromisso = tipoCompromisso;
    this.uri = uri;
  }

  /**
   * Construtor do tipo compromisso.
   * 
   * @param tipoCompromisso Tipo do compromisso. Representado através do OID.
   * @param uri URI do tipo do compromisso.
   */
  private TipoCompromisso(String tipoCompromisso, String uri) {
    // This builds the identifier from a dotted OID text.
    this(new ASN1ObjectIdentifier(tipoCompromisso), uri);
  }

  /**
   * @return Returna o tipo compromisso.
   */
  public final ASN1ObjectIdentifier getTipoCompromisso() {
    return tipoCompromisso;
  }

  /**
   * @return Retornar o OID.
   */
  public final String getOid(){
    // The OID is returned in dotted text form, which is the form getTipoCompromissoOID compares
    // against.
    return tipoCompromisso.getId();
  }

  /**
   * @return Retorna a uri.
   */
  public final String getUri(){
    return uri;
  }

  /**
   * Obtém o tipo do compromisso através do OID.
   * 
   * @param oid OID.
   * @return Retorna o tipo compromisso.
   */
  public static TipoCompromisso getTipoCompromissoOID(String oid){
    // This is an exact text match, and an unknown OID returns null. equals is called on the
    // argument, so a null oid throws NullPointerException.
    for (TipoCompromisso tcs : TipoCompromisso.values()) {
      if (oid.equals(tcs.getOid())){
        return tcs;
      }
    }
    return null;
  }

  /**
   * Obtém o tipo do compromisso através da URI.
   * 
   * @param uri URI.
   * @return Retorna o tipo compromisso.
   */
  public static TipoCompromisso getTipoCompromissoURI(String uri){
    for (TipoCompromisso tcs : TipoCompromisso.values()) {
      // This is an exact, case-sensitive match on the whole URI, and an unknown URI returns null.
      // A null uri throws NullPointerException.
      if (uri.equals(tcs.getUri())){
        return tcs;
      }
    }
    return null;
  }
}
