package br.com.torlavia.assinatura;

/**
 * Calcula a posicao do carimbo
 * 
 * @package br.com.torlavia.assinatura
 * 
 */
public class AssinaturaDigitalPdfCarimboPosicionamento {

	public final static int ALTURA_CARIMBO_PONTOS = 55;
	public final static int LARGURA_CARIMBO_PONTOS = 160;
	public final static int ALTURA_ESPACAMENTO_CARIMBO_PONTOS = 10;

	protected float alturaDocumento;
	protected float larguraDocumento;
	protected int posicaoAssinatura;
	protected int qtdeMaximaLinha;
	protected int qtdeAssinatura;
	protected int qtdeAssinaturaIPM;
	protected float deslocamentoHorizontal;
	protected float deslocamentoVertical;

	protected float posicaoX;
	protected float posicaoY;
	protected float margemX;
	protected float margemY;

	/**
	 * Qtde de linha a ser exibida na pagina
	 */
	protected int qtdeLinha;

	/**
	 * Espacamento da posicao X
	 */
	protected float espacamentoX;

	/**
	 * Defini a dimen em milimetros para largura e altura
	 * 
	 * @param dimenMilimetro
	 */
	public void setDimensaoDocumentoMilimetro(float[] dimenMilimetro) {

		this.larguraDocumento = dimenMilimetro[0] * 2.8346457f;
		this.alturaDocumento = dimenMilimetro[1] * 2.8346457f;
	}

	/**
	 * Define a dimen em pontos para largura e altura
	 * 
	 * @param dimenPonto
	 */
	public void setDimensaoDocumentoPonto(float[] dimenPonto) {

		this.larguraDocumento = dimenPonto[0];
		this.alturaDocumento = dimenPonto[1];
	}

	/**
	 * Defini a posicao da assinatura
	 * 
	 * @param posicaoAssinatura
	 */
	public void setPosicaoAssinatura(int posicaoAssinatura) {
		this.posicaoAssinatura = posicaoAssinatura;
	}

	/**
	 * Defini a qtde maxima de linha
	 * 
	 * @param qtdeMaximaLinha
	 */
	public void setQtdeMaximaLinha(int qtdeMaximaLinha) {
		this.qtdeMaximaLinha = qtdeMaximaLinha;
	}

	/**
	 * Defini a qtde de assinatura atual
	 * 
	 * @param qtdeAssinatura
	 */
	public void setQtdeAssinatura(int qtdeAssinatura) {
		this.qtdeAssinatura = qtdeAssinatura;
	}

	/**
	 * Defini a qtde de assinatura IPM
	 * 
	 * @param qtdeAssinaturaIPM
	 */
	public void setQtdeAssinaturaIPM(int qtdeAssinaturaIPM) {
		this.qtdeAssinaturaIPM = qtdeAssinaturaIPM;
	}

	/**
	 * Define o deslocamento horizontal
	 * 
	 * @param deslocamentoHorizontal
	 */
	public void setDeslocamentoHorizontalMilimetro(int deslocamentoHorizontal) {
		this.deslocamentoHorizontal = deslocamentoHorizontal * 2.8346457f;
	}

	/**
	 * Define o deslocamento horizontal
	 * 
	 * @param deslocamentoHorizontal
	 */
	public void setDeslocamentoHorizontal(int deslocamentoHorizontal) {
		this.deslocamentoHorizontal = deslocamentoHorizontal;
	}

	/**
	 * Define o deslocamento vertical
	 * 
	 * @param deslocamentoVertical
	 */
	public void setDeslocamentoVerticalMilimetro(int deslocamentoVertical) {
		this.deslocamentoVertical = deslocamentoVertical * 2.8346457f;
	}

	/**
	 * Define o deslocamento vertical
	 * 
	 * @param deslocamentoVertical
	 */
	public void setDeslocamentoVertical(int deslocamentoVertical) {
		this.deslocamentoVertical = deslocamentoVertical;
	}

	/**
	 * Retorna a posicao horizontal
	 * 
	 * @return
	 */
	public float getPosicaoX() {
		return this.posicaoX;
	}

	/**
	 * Retorna a posicao vertical
	 * 
	 * @return
	 */
	public float getPosicaoY() {
		return this.posicaoY;
	}

	/**
	 * Retorna a margem horizontal
	 * 
	 * @return
	 */
	public float getMargemX() {
		return this.margemX;
	}

	/**
	 * Retorna a margem vertical
	 * 
	 * @return
	 */
	public float getMargemY() {
		return this.margemY;
	}

	/**
	 * Retorna a qtde de linha
	 * 
	 * @return
	 */
	public float getQtdeLinha() {
		return this.qtdeLinha;
	}

	/**
	 * Processa a localizacao da assinatura
	 */
	public void doProcessaCalculoPosicionamento() {

		this.doCalculaPosicionamento();
		this.doAplicaFatorCarimbo();
	}

	/**
	 * Efetuar a logica para calcular a posicao do documento
	 */
	protected void doCalculaPosicionamento() {

		this.qtdeLinha = (int) this.larguraDocumento / LARGURA_CARIMBO_PONTOS;
		this.espacamentoX = (this.larguraDocumento - (this.qtdeLinha * LARGURA_CARIMBO_PONTOS)) / (this.qtdeLinha + 1);
		this.margemX = this.espacamentoX;
		if (AssinaturaDigitalPdfCarimbo.isCentralizadoEixoX(posicaoAssinatura)) {
			this.margemX = (this.larguraDocumento / 2) - (LARGURA_CARIMBO_PONTOS / 2);
			qtdeLinha = (int) (this.larguraDocumento - this.margemX) / LARGURA_CARIMBO_PONTOS;
		} else if (this.deslocamentoHorizontal > 0) {
			this.margemX = this.deslocamentoHorizontal;
			qtdeLinha = (int) (this.larguraDocumento - this.margemX) / LARGURA_CARIMBO_PONTOS;
		}
		if (AssinaturaDigitalPdfCarimbo.isPosicaoDireita(posicaoAssinatura)) {
			this.margemX = this.margemX * -1;
		}

		this.margemY = (this.alturaDocumento * 0.05f); // 5% do final da pagina para poder colocar
		if (AssinaturaDigitalPdfCarimbo.isCentralizadoEixoY(posicaoAssinatura)) {
			this.margemY = (this.alturaDocumento / 2) - (ALTURA_CARIMBO_PONTOS / 2);
		} else if (this.deslocamentoVertical > 0) {
			this.margemY = this.deslocamentoVertical;
		}
		if (AssinaturaDigitalPdfCarimbo.isPosicaoSuperior(posicaoAssinatura)) {
			this.margemY = this.margemY * -1;
		}

		this.posicaoX = this.margemX;
		this.posicaoY = this.margemY;
	}

	/**
	 * Efetua o calculo do fator de deslocamento do carimbo
	 */
	protected void doAplicaFatorCarimbo() {

		if (this.qtdeAssinatura == 0 || this.qtdeAssinaturaIPM == 0 || this.qtdeLinha == 0) {
			return;
		}

		int qtdeLinha = (this.qtdeMaximaLinha > 0 && this.qtdeMaximaLinha <= this.qtdeLinha) ? this.qtdeMaximaLinha : this.qtdeLinha;
		int fatorY = Math.round(this.qtdeAssinaturaIPM / qtdeLinha);
		int fatorX = Math.round(this.qtdeAssinaturaIPM % qtdeLinha);

		if (fatorX > 0) {
			if (AssinaturaDigitalPdfCarimbo.isPosicaoDireita(posicaoAssinatura)) {
				this.posicaoX = this.margemX - (fatorX * AssinaturaDigitalPdfCarimboPosicionamento.LARGURA_CARIMBO_PONTOS) - (fatorX * this.espacamentoX);
			} else {
				this.posicaoX = this.margemX + (fatorX * AssinaturaDigitalPdfCarimboPosicionamento.LARGURA_CARIMBO_PONTOS) + (fatorX * this.espacamentoX);
			}
		}
		if (fatorY > 0) {
			if (AssinaturaDigitalPdfCarimbo.isPosicaoInferior(posicaoAssinatura)) {
				this.posicaoY = this.margemY + (fatorY * AssinaturaDigitalPdfCarimboPosicionamento.ALTURA_CARIMBO_PONTOS) + (fatorY * ALTURA_ESPACAMENTO_CARIMBO_PONTOS);
			} else {
				this.posicaoY = this.margemY - (fatorY * AssinaturaDigitalPdfCarimboPosicionamento.ALTURA_CARIMBO_PONTOS) - (fatorY * ALTURA_ESPACAMENTO_CARIMBO_PONTOS);
			}
		}
	}

}
