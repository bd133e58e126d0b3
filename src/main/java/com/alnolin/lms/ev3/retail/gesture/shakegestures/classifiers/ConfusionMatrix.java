/*
 * Counts classification outcomes in a three-dimensional table indexed by true class, chosen class
 * and detail slice. When a detail index and its allowed values are given, each result is filed
 * under the slice whose value matches the sample's detail at that index. Otherwise every result
 * goes into a single slice. getMinAvgMax merges several tables of the same shape into cell-wise
 * minimum, average and maximum tables. Those tables feed a tab-separated printer and a LaTeX table
 * printer that shades the percentages against a target.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ConfusionMatrix {

	/**
	 * Indexed [trueClass][chosenClass][slice], and the counts are held as doubles so the averaged
	 * tables can reuse the same type.
	 */
	private double[][][] confusionMatrix;
	private int detailIndex;
	private int[] detailValues;
	
	public ConfusionMatrix(int nrOfClasses, int detailIndex, int[] detailValues){
		
		// A negative index or an empty or null value list collapses the table to a single slice,
		// and detailIndex is forced to -1, which marks that mode everywhere else.
		if(detailIndex < 0 || detailValues == null || detailValues.length <= 0){
			confusionMatrix = new double[nrOfClasses][nrOfClasses][1];
			this.detailIndex = -1;

		}else{
			confusionMatrix = new double[nrOfClasses][nrOfClasses][detailValues.length];
			this.detailIndex = detailIndex;
		}
		
		// Kept even in single-slice mode, so printConfusionMatrix can still list the values.
		this.detailValues = detailValues;
		
		resetConfusionMatrix();
	}
	
	public void resetConfusionMatrix(){
		for(int i = 0; i < confusionMatrix.length; i++){
			for(int j = 0; j < confusionMatrix[i].length; j++){
				for(int k = 0; k < confusionMatrix[i][j].length; k++){
					confusionMatrix[i][j][k] = 0;
				}
			}
		}
	}

	/**
	 * In detail mode, details[detailIndex] must equal one of detailValues; otherwise detailPos
	 * stays -1 and the array access throws. When values repeat, the first match wins. Both class
	 * indices must be below the class count.
	 */
	public void onClassified(int trueType, int classifiedType, int[] details){
		if(detailIndex != -1){
		
			int detailPos = -1;
			for(int i = 0; i < detailValues.length; i++){
				if(detailValues[i] == details[detailIndex]){
					detailPos = i;
					break;
				}
			}
			
			confusionMatrix[trueType][classifiedType][detailPos]++;

		}else{
			confusionMatrix[trueType][classifiedType][0]++;			
		}
	}
	
	public double getConfusion(int trueClass, int choosenClass, int detail){
		return confusionMatrix[trueClass][choosenClass][detail];
	}
	
	public void setConfusion(int trueClass, int choosenClass, int detail, double value){
		confusionMatrix[trueClass][choosenClass][detail] = value;
	}
	
	public int getNrOfClasses(){
		return confusionMatrix.length;
	}
	
	public int[] getDetailValues(){
		return detailValues;
	}
	
	/**
	 * Gives 1 in single-slice mode, which matches the one-slice table allocated by the
	 * constructor.
	 */
	public int getDetailSize(){
		return (detailIndex != -1 && detailValues != null) ? detailValues.length : 1;
	}
	
	public int getDetailIndex(){
		return detailIndex;
	}
	
	@SuppressWarnings("unused")
	public void printConfusionMatrix(PrintStream ps){
		ps.println("");
		
		ps.print("Confusion matrix of detail nr. " + detailIndex + " {");
		for(int i = 0; detailValues != null && i < detailValues.length; i++){
			ps.print(detailValues[i]);
			if(i < detailValues.length-1)
				ps.print(",");
		}
		ps.println("}");
		
		
		ps.print("True\tDetail");
		for(int i = 0; i < confusionMatrix[0].length; i++){
			ps.print("\t" + "c"+i);
		}
		ps.println();
		
		for(int trueClass = 0; trueClass < confusionMatrix.length; trueClass++){
			for(int detail = 0; detail < confusionMatrix[0][0].length; detail++){
				ps.print("t"+trueClass+"\td"+detail);
					for(int choosenClass = 0; choosenClass < confusionMatrix[0].length; choosenClass++){
						ps.print("\t" + confusionMatrix[trueClass][choosenClass][detail]);
					}
				ps.println();
			}
		}
		ps.println();
	}
	
	//First is min, second is avg, third is max
	public static ConfusionMatrix[] getMinAvgMax(ArrayList<ConfusionMatrix> confusionMatrixes){
		if(confusionMatrixes == null){
			throw new IllegalArgumentException("confusionMatrixes is NULL!!!");
		}
		
		if(confusionMatrixes.size() <= 0){
			throw new IllegalArgumentException("ConfusionMatrixes is empty!");
		}
		
		ConfusionMatrix cm = confusionMatrixes.get(0);
		
		ConfusionMatrix minConfusion = new ConfusionMatrix(cm.getNrOfClasses(), cm.getDetailIndex(), cm.getDetailValues());
		ConfusionMatrix avgConfusion = new ConfusionMatrix(cm.getNrOfClasses(), cm.getDetailIndex(), cm.getDetailValues());
		ConfusionMatrix maxConfusion = new ConfusionMatrix(cm.getNrOfClasses(), cm.getDetailIndex(), cm.getDetailValues());

		//Init the min, avg and max confusion matrixes
		for(int trueClass = 0; trueClass < cm.getNrOfClasses(); trueClass++){
			for(int choosenClass = 0; choosenClass < cm.getNrOfClasses(); choosenClass++){
				for(int detail = 0; detail < cm.getDetailSize(); detail++){
					minConfusion.setConfusion(trueClass, choosenClass, detail, cm.getConfusion(trueClass, choosenClass, detail));
					avgConfusion.setConfusion(trueClass, choosenClass, detail, cm.getConfusion(trueClass, choosenClass, detail));
					maxConfusion.setConfusion(trueClass, choosenClass, detail, cm.getConfusion(trueClass, choosenClass, detail));
				}
			}
		}
		
		//Count every confusion matrix into min avg and max confusion matrix's
		for(int matrixIndex = 1; matrixIndex < confusionMatrixes.size(); matrixIndex++){
			for(int trueClass = 0; trueClass < cm.getNrOfClasses(); trueClass++){
				for(int choosenClass = 0; choosenClass < cm.getNrOfClasses(); choosenClass++){
					for(int detail = 0; detail < cm.getDetailSize(); detail++){
						double curentVal = confusionMatrixes.get(matrixIndex).getConfusion(trueClass, choosenClass, detail);
						
						if(curentVal < minConfusion.getConfusion(trueClass, choosenClass, detail)){
							minConfusion.setConfusion(trueClass, choosenClass, detail, curentVal);
						}
						
						avgConfusion.setConfusion(trueClass, choosenClass, detail, avgConfusion.getConfusion(trueClass, choosenClass, detail)+ curentVal);
								
						if(curentVal > maxConfusion.getConfusion(trueClass, choosenClass, detail) ){
							maxConfusion.setConfusion(trueClass, choosenClass, detail, curentVal);
						}
					}
				}
			}
		}

		//Calc average
		for(int trueClass = 0; trueClass < avgConfusion.getNrOfClasses(); trueClass++){
			for(int choosenClass = 0; choosenClass < avgConfusion.getNrOfClasses(); choosenClass++){
				if(cm.getDetailIndex() == -1){
					double avg = avgConfusion.getConfusion(trueClass, choosenClass, 0)/confusionMatrixes.size();
					avgConfusion.setConfusion(trueClass, choosenClass, 0, avg);
					continue;
				}
				
				for(int detail = 0; detail < avgConfusion.getDetailSize(); detail++){
					double avg = avgConfusion.getConfusion(trueClass, choosenClass, detail)/confusionMatrixes.size();
					avgConfusion.setConfusion(trueClass, choosenClass, detail, avg);
				}
			}
		}

		ConfusionMatrix minAvgMaxConfusion[] = new ConfusionMatrix[3];
		minAvgMaxConfusion[0] = minConfusion;
		minAvgMaxConfusion[1] = avgConfusion;
		minAvgMaxConfusion[2] = maxConfusion;
		
		return minAvgMaxConfusion;
	}
	
	@SuppressWarnings("unused")
	public static void printMinAvgMaxConfusion(ConfusionMatrix[] minAvgMaxConfusion, PrintStream ps){
		ps.println("");
		
		ps.print("Confusion matrix of detail nr. " + minAvgMaxConfusion[0].getDetailIndex() + " {");
		for(int i = 0; i < minAvgMaxConfusion[0].getDetailSize(); i++){
			// In single-slice mode there are no detail values to show, so an x stands in for each
			// slice in the header.
			if(minAvgMaxConfusion[0].getDetailIndex() == -1){
				ps.print("x");
			}else{
				ps.print(minAvgMaxConfusion[0].getDetailValues()[i]);
			}
			
			if(i < minAvgMaxConfusion[0].getDetailSize()-1)
				ps.print(",");
		}
		ps.println("}");
		
		
		ps.print("True\tDetail");
		for(int i = 0; i < minAvgMaxConfusion[0].getNrOfClasses(); i++){
			ps.print("\t" + "c"+i+"Min");
			ps.print("\t" + "c"+i+"Avg");
			ps.print("\t" + "c"+i+"Max");
		}
		ps.println();
		
		for(int trueClass = 0; trueClass < minAvgMaxConfusion[0].getNrOfClasses(); trueClass++){
			for(int detail = 0; detail < minAvgMaxConfusion[0].getDetailSize(); detail++){
				ps.print("t" + trueClass + "\td" + detail);
				
				for(int choosenClass = 0; choosenClass < minAvgMaxConfusion[0].getNrOfClasses(); choosenClass++){
					for(int i = 0; i < minAvgMaxConfusion.length; i++){
						String str = ("\t" + minAvgMaxConfusion[i].getConfusion(trueClass, choosenClass, detail));
						str = str.replace(".", ",");
						ps.print(str);
					}
				}
				ps.println();
			}
		}
		ps.println();
	}
	
	@SuppressWarnings("unused")
	public static void printLatexMinAvgMaxConfusion(ConfusionMatrix[] minAvgMaxConfusion, PrintStream ps, 
			String detailName, String[] detailValueNames, int prcKrav){
		DecimalFormat df = new DecimalFormat("#.##");
		String []gestureName = new String[]{"Hugge-gesture", "Klapre-gesture"};
		ps.println("\\begin{center}");
		ps.println("\t\\begin{tabular}{ll|c|c|c||c|c|c|}");
		ps.println("\t\t\\cline{3-8}");
		ps.println("\t\t& & \\multicolumn{6}{c|}{\\textbf{Klassificeret gesture}} \\\\ \\cline{3-8}");
		ps.println("\t\t& & \\multicolumn{3}{c||}{"+gestureName[0]+"} & \\multicolumn{3}{c|}{"+gestureName[1]+"} \\\\ \\hline");
		ps.println("\t\t\\multicolumn{1}{|c}{\\textbf{Korrekt gesture}}& \\multicolumn{1}{|c}{\\textbf{"+detailName+"}}& Min. & Gns. & Maks.& Min. & Gns. & Maks. \\\\ \\hline");
		
		
		for(int trueClass = 0; trueClass < minAvgMaxConfusion[0].getNrOfClasses(); trueClass++){
			for(int detail = 0; detail < minAvgMaxConfusion[0].getDetailSize(); detail++){
				for(int unit = 0; unit < 2; unit++){
					// The true-class label spans 2 × slice-count rows, so it is printed only on
					// the first row of its block, and later rows get an empty cell.
					if(detail == 0 && unit == 0)
						ps.print("\t\t\\multicolumn{1}{|c}{\\multirow{"+2*minAvgMaxConfusion[0].getDetailSize()+"}{*}{"+gestureName[trueClass]+"}}");
					else
						ps.print("\t\t\\multicolumn{1}{|c}{}");
					
					int color;
					if(unit == 0){
						ps.print(" & \\multicolumn{1}{|c|}{\\multirow{2}{*}{"+detailValueNames[detail]+"}}");
						
						// The row total comes from the average table, so the minimum and maximum
						// percentages are also divided by the average count. If the total is zero,
						// prc is NaN, Math.round yields 0, and the cell falls to the red or
						// magenta branch at strength 20.
						double sampleSum = 0;
						for(int i = 0; i < minAvgMaxConfusion[1].getNrOfClasses(); i++)
							sampleSum+=minAvgMaxConfusion[1].getConfusion(trueClass, i, detail);
						
						for(int choosenClass = 0; choosenClass < minAvgMaxConfusion[0].getNrOfClasses(); choosenClass++){
							for(int i = 0; i < minAvgMaxConfusion.length; i++){

								double prc = minAvgMaxConfusion[i].getConfusion(trueClass, choosenClass, detail) * 100.0 / sampleSum;

								ps.print("&"+df.format(prc)+"\\%");
								
								if(choosenClass == trueClass){
									// Diagonal cells are scaled against the target prcKrav. For
									// example, with prcKrav 80, a prc of 90 gives round(10·40/20)
									// = 20, printed as green at 40. A prc of 70 gives -20, printed
									// as red at 40. The magnitude is capped at 40 before the
									// offset of 20 is added.
									color = (int) Math.round((prc-prcKrav)*40.0/(100-prcKrav));
									
									if(color > 0){
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{green!"+(color+20)+"}");
									}else{
										color*=-1;
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{red!"+(color+20)+"}");
									}
								}else{
									// Off-diagonal cells are measured against the allowed error
									// 100 - prcKrav. With prcKrav 80, a prc of 5 gives
									// round(15·40/20) = 30, printed as cyan at 50. A prc above 20
									// flips the cell to magenta.
									color = (int) Math.round((100-prcKrav-prc)*40.0/(100-prcKrav));
									
									if(color > 0){
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{cyan!"+(color+20)+"}");
									}else{
										color*=-1;
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{magenta!"+(color+20)+"}");
									}
								}
								
							}
						}
					}else{
						// The second row of each slice repeats the same shading but shows the raw
						// cell value instead of the percentage.
						double sampleSum = 0;
						for(int i = 0; i < minAvgMaxConfusion[1].getNrOfClasses(); i++)
							sampleSum+=minAvgMaxConfusion[1].getConfusion(trueClass, i, detail);
						
						ps.print(" & \\multicolumn{1}{|c|}{}");

						for(int choosenClass = 0; choosenClass < minAvgMaxConfusion[0].getNrOfClasses(); choosenClass++){
							for(int i = 0; i < minAvgMaxConfusion.length; i++){
								ps.print("&\\footnotesize\\textit{["+df.format(minAvgMaxConfusion[i].getConfusion(trueClass, choosenClass, detail))+"]}");
								
								double prc = minAvgMaxConfusion[i].getConfusion(trueClass, choosenClass, detail) * 100.0 / sampleSum;
								
								if(choosenClass == trueClass){
									color = (int) Math.round((prc-prcKrav)*40.0/(100-prcKrav));
									
									if(color > 0){
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{green!"+(color+20)+"}");
									}else{
										color*=-1;
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{red!"+(color+20)+"}");
									}
								}else{
									color = (int) Math.round((100-prcKrav-prc)*40.0/(100-prcKrav));
									
									if(color > 0){
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{cyan!"+(color+20)+"}");
									}else{
										color*=-1;
										if(color > 40)
											color = 40;
										ps.print("\\cellcolor{magenta!"+(color+20)+"}");
									}
								}
							}
						}
					}
					
					// The last row of a true class closes with a full rule, and a second rule is
					// added between classes. Other second rows rule only columns 2–8, leaving the
					// spanning class label unbroken.
					if(unit == 1 && detail == minAvgMaxConfusion[0].getDetailSize()-1){
						ps.print("\\\\ \\hline");
						if(trueClass < minAvgMaxConfusion[0].getNrOfClasses()-1)
							ps.print("\\hline");
					}else if(unit == 1){
						ps.print("\\\\ \\cline{2-8}");
					}else{
						ps.print("\\\\ ");
					}
					
					ps.println();
				}
				ps.println();
			}
		}
		ps.println("\t\\end{tabular}");
		ps.println("\\end{center}");
	}

	/**
	 * Convenience overload that reduces the list with getMinAvgMax, so the same non-null,
	 * non-empty and same-shape rules apply.
	 */
	public static void printLatexMinAvgMaxConfusion(ArrayList<ConfusionMatrix> confusionMatrixes, PrintStream ps, 
			String detailName, String[] detailNames, int prcKrav){
		printLatexMinAvgMaxConfusion(getMinAvgMax(confusionMatrixes), ps, detailName, detailNames, prcKrav);
	}
	
	/**
	 * Same reduction as above, feeding the tab-separated printer instead.
	 */
	public static void printMinAvgMaxConfusion(ArrayList<ConfusionMatrix> confusionMatrixes, PrintStream ps){
		printMinAvgMaxConfusion(getMinAvgMax(confusionMatrixes), ps);
	}
	
}
