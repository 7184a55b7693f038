package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Esta classe é responsável por gerar o parâmetro correspondente ao campo
 * "SigningTime" no manual. Representam o tempo em que ocorreu a
 * assinatura do conteúdo feita pelo sujeito/titular da chave privada, mas é um
 * parâmetro fornecido pelo próprio signatário do documento.
 *
 * O parâmetro de signingTime é opcional! No entanto, alguns verificadores
 * tornam-se rígidos e exigem este parâmetro. Neste caso, o mesmo deve ser
 * explicitamente definido na política de assinatura para que este parâmetro
 * seja gerado.
 *
 * OID = pkcs_9_SigningTime
 */
public class SigningTimeAttribute extends GeradorAtributoAssinado
{

    public SigningTimeAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        // The tipoAtributo argument is ignored and 0 is passed up. Only the context is kept.
        super(contexto, null, null, null, 0);
        this.oidAtributo = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
    }

    /**
     * Gera o atributo de signingtime.
     *
     * @return Attribute Atributo Signingtime.
     * @throws ExcecaoCMS
     */
    @Override
    public final Attribute gerarAtributo() throws ExcecaoCMS
    {
        // Included if the option is enabled or if the policy lists signingTime among its mandatory
        // signed attributes. Either one is enough.
        if (!contexto.isIncluirSigningTime() 
                && !contexto.getPoliticaAssinatura().getAtributosAssinadosObrigatorios().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId()))
        {
            //Não incluir o tempo de assinatura caso a opção esteja desabilitada e 
            //o atributo não seja explicitamente obrigatório pela política
            return null;
        }
        // Takes the local clock at the moment the attribute is generated. BouncyCastle Time
        // encodes years 1950 to 2049 as UTCTime and other years as GeneralizedTime.
        ASN1Set asn1Set = new DERSet(new Time(new Date()));
        return new Attribute(oidAtributo, asn1Set);
    }
}
