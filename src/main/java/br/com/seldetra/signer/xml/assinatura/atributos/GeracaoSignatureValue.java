/*
 * Sets the Id of the signature's SignatureValue element from the shared id generator.
 */
package br.com.seldetra.signer.xml.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;

public class GeracaoSignatureValue extends GeracaoAtributo {
    
    public GeracaoSignatureValue(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator geradorId) {
	// Position is fixed at 0 and is not read here.
	super(contextoXML, contextoAssinador, fabrica, assinatura,0, nodeTriple, geradorId);
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML {
	// Without the id format, the suffix is a random double times MAX_RANDOM, so it contains a
	// decimal point. Otherwise it is signCounter minus one, followed by -batch when hasSuffix is
	// set; for example, counter 3 and batch 7 give SignatureValueID-2-7.
	this.assinatura.getSignatureValue().setId(!this.geradorId.isSignatureIdFormat ? "SignatureValueID-" + Math.random() * IdGenerator.MAX_RANDOM : this.geradorId.hasSuffix ? "SignatureValueID-" + (this.geradorId.signCounter - 1) + "-" + this.geradorId.batch : "SignatureValueID-" + (this.geradorId.signCounter - 1));
    }
    
}
