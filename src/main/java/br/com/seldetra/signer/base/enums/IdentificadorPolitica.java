package br.com.seldetra.signer.base.enums;

/*
 * IdentificadorPolitica enum usado para identificar o
 * Object Identifier (oid) da política da assinatura ADR
 * 
 * Cada combinação de perfil é padrão possui um oid
 * 
 */
public enum IdentificadorPolitica {
  /**
   * Each OID maps to exactly one profile and format pair, and lookups return the first match in
   * declaration order.
   */
  ADRB_CAdES("2.16.76.1.7.1.1".intern(), Perfil.ADRB, Padrao.CADES),
  ADRT_CAdES("2.16.76.1.7.1.2".intern(), Perfil.ADRT, Padrao.CADES),
  ADRV_CAdES("2.16.76.1.7.1.3".intern(), Perfil.ADRV, Padrao.CADES),
  ADRC_CAdES("2.16.76.1.7.1.4".intern(), Perfil.ADRC, Padrao.CADES),
  ADRA_CAdES("2.16.76.1.7.1.5".intern(), Perfil.ADRA, Padrao.CADES),
  ADRB_XAdES("2.16.76.1.7.1.6".intern(), Perfil.ADRB, Padrao.XADES),
  ADRT_XAdES("2.16.76.1.7.1.7".intern(), Perfil.ADRT, Padrao.XADES),
  ADRV_XAdES("2.16.76.1.7.1.8".intern(), Perfil.ADRV, Padrao.XADES),
  ADRC_XAdES("2.16.76.1.7.1.9".intern(), Perfil.ADRC, Padrao.XADES),
  ADRA_XAdES("2.16.76.1.7.1.10".intern(), Perfil.ADRA, Padrao.XADES),
  ADRB_PAdES("2.16.76.1.7.1.11".intern(), Perfil.ADRB, Padrao.PADES),
  ADRT_PAdES("2.16.76.1.7.1.12".intern(), Perfil.ADRT, Padrao.PADES),
  /**
   * There is no ADRV entry for PAdES, so getIdentificador(Perfil.ADRV, Padrao.PADES) returns null.
   */
  ADRC_PAdES("2.16.76.1.7.1.13".intern(), Perfil.ADRC, Padrao.PADES),
  ADRA_PAdES("2.16.76.1.7.1.14".intern(), Perfil.ADRA, Padrao.PADES);

  //Object Identifier da política.
  private String oid;

  //perfil da assinatura (B, T, V, C, A).
  private Perfil perfil;

  //padrão de assinatura (Cades, Xades, Pades).
  private Padrao padrao;

  /**
   * Construtor.
   * 
   * @param oid Object Identifier da política.
   * @param perfil tipo do perfil da assinatura.
   * @param padrao padrão de assinatura.
   */
  IdentificadorPolitica(String oid, Perfil perfil, Padrao padrao) {
    this.oid = oid;
    this.perfil = perfil;
    this.padrao = padrao;
  }

  /**
   * @return Getter Object Identifier da política.
   */
  public final String getOid() {
    return oid;
  }

  /**
   * @return Getter do padrão da assinatura.
   */
  public final Padrao getPadrao() {
    return padrao;
  }

  /**
   * @return Getter do perfil.
   */
  public final Perfil getPerfil() {
    return perfil;
  }

  /**
   * Seleciona o Enum identificador pelo Object Identifier da política.
   * 
   * @param oidPolitica Object Identifier da Política de assinatura.
   * @return Identificador
   */
  public static IdentificadorPolitica getIdentificador(String oidPolitica) {
    for(IdentificadorPolitica identificador : IdentificadorPolitica.values()) {
      String oidIdentificador = identificador.getOid();
      // A match needs the policy OID to extend this identifier by at least one more arc. For
      // example, "2.16.76.1.7.1.1.2.3" matches ADRB_CAdES, but "2.16.76.1.7.1.10.2" does not,
      // because the character after the prefix is '0', not '.'. The length test comes first so
      // charAt stays in range. A null argument throws NullPointerException.
      if(oidPolitica.length() > oidIdentificador.length() &&
         oidPolitica.charAt(oidIdentificador.length()) == '.' &&
         oidPolitica.startsWith(oidIdentificador)) {
        return identificador;
      }
    }

    // This includes an OID equal to an identifier with no further arc. Callers must handle null.
    return null;
  }

  /**
   * Seleciona o Enum identificador pelo perfil e padrão.
   * 
   * @param perfil perfil da assinatura (B, T, V, C, A)
   * @param padrao padrão de formatação (CAdES, XAdES e PAdES)
   * @return Identificador, ou null se não houver combinação correspondente.
   */
  public static IdentificadorPolitica getIdentificador(Perfil perfil, Padrao padrao) {
    for (IdentificadorPolitica identificador : IdentificadorPolitica.values()) {
      // Each profile and format pair appears at most once, so the first match is the only one.
      if (identificador.getPerfil() == perfil && identificador.getPadrao() == padrao) {
        return identificador;
      }
    }

    return null;
  }
}
