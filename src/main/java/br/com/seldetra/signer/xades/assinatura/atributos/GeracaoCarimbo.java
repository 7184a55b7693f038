package br.com.seldetra.signer.xades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlCanonicalizer;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CanonicalizationMethodType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.XAdESTimeStampType;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Node;

/**
 * Implementação base para geração de carimbo do tempo.<br/>
 *
 */
public abstract class GeracaoCarimbo extends GeracaoAtributo {

	/** Gerenciador de canonicalizações (transformadas). */
	protected XmlCanonicalizer canonicalizador = new XmlCanonicalizer();
	
	/** Nodo de assinatura. */
	protected Node nodoAssinatura;
	
	/** Nodo do valor da assinatura (SignatureValue). */
	protected Node nodoSignatureValue;
	
	/** Nodo das propriedades não assinadas. */
	protected Node nodoNaoAssinados;
	
	/**
	 * Construtor da classe.
	 *
	 * @param contextoXML O contexto da assinatura XML
	 * @param contextoAssinador O contexto do assinador
	 * @param fabrica O fabricador de objetos JAXB
	 * @param nodoAssinatura O nodo de assinatura
	 * @param posicao A posicao da assinatura
	 * @param contextoNodo O contexto com os nodos de assinatura
	 * @param geradorId O gerador de identificadores
	 */
	public GeracaoCarimbo(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType nodoAssinatura, int posicao, NodeTriple contextoNodo, IdGenerator geradorId) {
		super(contextoXML, contextoAssinador, fabrica, nodoAssinatura, posicao, contextoNodo, geradorId);
	}

	/* (non-Javadoc)
	 * @see br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo#gerarAtributo()
	 */
	@Override
	public void gerarAtributo() throws ExcecaoXML {
		// gerarConteudo runs outside the try, so its ExcecaoXML reaches the caller unwrapped.
		// Later failures are wrapped with the timestamp message key.
		byte[] message = gerarConteudo();
		
		try {
			// The message sent for timestamping is exactly what gerarConteudo returns. For the
			// archive timestamp that is already a digest.
			byte[] carimbo = super.contextoAssinador.gerarCarimbo(super.contextoXML, message).getEncoded();
			
			super.atributo = fabrica.createXAdESTimeStampType();
			// Subclasses set id beforehand, and it becomes the element's QName.
			super.atributo.setQName(super.id);
			
			CanonicalizationMethodType canonicalizacaoElemento = super.fabrica.createCanonicalizationMethodType();
			canonicalizacaoElemento.setAlgorithm(super.contextoXML.getCanonicalizador().getUriAlgoritmo());
		
			EncapsulatedPKIDataType encapsuladoElemento = super.fabrica.createEncapsulatedPKIDataType();
			encapsuladoElemento.setValue(formataBase64String(DatatypeConverter.printBase64Binary(carimbo)));
			
			IdGenerator contadorId = super.geradorId;		
			
			String id = "CarimboTempo-";
			// When the generator is disabled, the id gets Math.random() * 100000000 appended as a
			// double, whose text is often in exponent form, e.g. "CarimboTempo-5.4321E7". When
			// enabled, the form is idBase-contador or idBase-idSecundario-contador.
			if (!contadorId.isSignatureIdFormat){
				id = id + (Math.random() * IdGenerator.MAX_RANDOM);
			}else{
				if (contadorId.hasSuffix){
					// The post-increment writes the current counter and then advances it on the
					// shared IdGenerator. A counter of 3 gives "...-3", and the next id gets 4.
					id = id + contadorId.signCounter + "-" + contadorId.batch + "-" + contadorId.timestampCounter++;
				}else{
					id = id + contadorId.signCounter + "-" + contadorId.timestampCounter++;
				}		
			}
			
			encapsuladoElemento.setId(id);						
			((XAdESTimeStampType) super.atributo).setCanonicalizationMethod(canonicalizacaoElemento);	
			
			((XAdESTimeStampType) super.atributo).getEncapsulatedTimeStampOrXMLTimeStamp().add(encapsuladoElemento);
			
		} catch (Exception e) {
			throw new ExcecaoXML("excecao.signer.xades.carimbo", e);
		}	

	}
	
	/**
	 * Gera o conteúdo para o atributo.
	 *
	 * @return Valor binário do conteúdo do atributo
	 * @throws ExcecaoXML Saltada caso ocorra alguma exceção.
	 */
	protected abstract byte[] gerarConteudo() throws ExcecaoXML;

	/**
	 * Seta o nodo de assinatura informado.
	 *
	 * @param nodoAssinatura O novo nodo de assinatura
	 */
	public void setNodoAssinatura(Node nodoAssinatura) {
		// These setters must run before gerarAtributo whenever a subclass's gerarConteudo reads
		// the fields.
		this.nodoAssinatura = nodoAssinatura;
	}

	/**
	 * Seta o nodo das propriedades não assinadas informado.
	 *
	 * @param nodoNaoAssinados O novo nodo das propriedades não assinadas
	 */
	public void setNodoNaoAssinados(Node nodoNaoAssinados) {
		this.nodoNaoAssinados = nodoNaoAssinados;
	}

	/**
	 * Seta o nodo do valor da assinatura informado.
	 *
	 * @param nodoSignatureValue O novo nodo do valor da assinatura
	 */
	public void setNodoSignatureValue(Node nodoSignatureValue) {
		this.nodoSignatureValue = nodoSignatureValue;
	}
}
