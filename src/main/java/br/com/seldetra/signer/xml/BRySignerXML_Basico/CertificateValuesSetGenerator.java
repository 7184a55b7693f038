/*
 * Collects certificates into a set and emits them as one CertificateValues property, with an
 * optional chain check. loadCertificates adds the signing context's chain to the set and may be
 * called more than once to merge chains. gerarAtributo then writes whatever the set holds.
 * validateChain is independent of both and only throws when a complete, non ETSI B or T signature
 * has a chain that does not end in a self-signed root.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CertificateValuesType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

public final class CertificateValuesSetGenerator extends GeracaoAtributo {
    /**
     * A HashSet drops duplicates according to the certificates' equals and hashCode and gives no
     * fixed order, so the output order need not follow the chain.
     */
    public Set<X509Certificado> certificates = new HashSet<X509Certificado>();

    public CertificateValuesSetGenerator(final ContextoAssinaturaXML contextoXML,
            final ContextoAssinador contextoAssinador,
            final ObjectFactory fabrica) {
        // No nodes or id generator are given, so this generator relies only on the two contexts
        // and the factory.
        super(contextoXML, contextoAssinador, fabrica, null, 0, null, null);
    }

    public final void validateChain() throws ExcecaoXML {
        if (!contextoXML.isGerarAssinaturaCompleta()) {
            return;
        }

        if (contextoXML.getPoliticaAssinatura().getPerfil() == Perfil.ETSI_B
                || contextoXML.getPoliticaAssinatura().getPerfil() == Perfil.ETSI_T) {
            return;
        }
        
        X509Certificado certificado = contextoXML.getCertificado();
        List<X509Certificado> certificadosCadeia = contextoAssinador.getCadeia();
        if (certificadosCadeia.isEmpty()) {
            throw new ExcecaoXML(
                    "excecao.signer.xades.lista.nula_vazia.certificados");
        }
        // A single forward pass climbs one issuer per match, so the chain must be ordered leaf to
        // root: with [intermediate, root] the signer certificate becomes the intermediate and then
        // the root, but with [root, intermediate] it stops at the intermediate.
        for (int i = 0; i < certificadosCadeia.size(); i++) {
            X509Certificado cert = certificadosCadeia.get(i);
            if (cert.getChaveDeEntidade() != null
                    && cert.getChaveDeEntidade().equals(certificado.getChaveDaAutoridade())) {
                certificado = cert;
            }
        }

        // The walk must end on a certificate that is self-signed and whose authority key, when
        // present, equals its own entity key; any other end point is rejected.
        if ((certificado.getChaveDaAutoridade() != null && !certificado.getChaveDaAutoridade()
                .equals(certificado.getChaveDeEntidade())) || !certificado.isAutoAssinado()) {
            throw new ExcecaoXML(
                    "excecao.signer.xades.inicializar.cadeia.invalida");
        }
        return;
    }

    public void loadCertificates() {
        // This must run before gerarAtributo, or the property is created empty.
        this.certificates.addAll(contextoAssinador.getCadeia());
    }

    @Override
    public final void gerarAtributo() throws ExcecaoXML {
        // Unlike CertificateValuesGenerator this has no complete-signature check, so an empty set
        // still yields an empty CertificateValues element.
        atributo = fabrica.createCertificateValuesType();
        for (X509Certificado c : this.certificates) {
            try {
                EncapsulatedPKIDataType certificadoTipo = fabrica
                        .createEncapsulatedPKIDataType();
                certificadoTipo
                        .setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");

                String certificadoBase64 = DatatypeConverter
                        .printBase64Binary(c.getEncoded());
                certificadoTipo.setValue(formataBase64String(certificadoBase64));
                ((CertificateValuesType) atributo)
                        .getEncapsulatedX509CertificateOrOtherCertificate()
                        .add(certificadoTipo);
            } catch (Exception ex) {
                throw new ExcecaoXML(
                        "excecao.signer.xades.decodificacao.certificado", ex);
            }
        }
    }
}
