import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.BitSet;

import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.MathExpression;
import weka.filters.unsupervised.attribute.NumericToNominal;
import weka.filters.unsupervised.attribute.Reorder;
import weka.filters.unsupervised.attribute.ReplaceMissingValues;
import weka.filters.unsupervised.instance.SparseToNonSparse;

public class MDLranker {
	public static void main(String args[]) throws Exception { 
		
		if (args.length < 1) {
			System.out.println("Input file name must be specified");
			System.exit(0);
		}

		int n1 = 0; // number of ranked attributes to be returned 
		String outfile = ""; // output file name
        boolean de = false; // when true, perform density estimation 
            
        for(int i = 1; i < args.length; i++) {
        	if (Character.isDigit(args[i].charAt(0)))
        		n1 = Integer.valueOf(args[i]);
        	if (args[i].indexOf(".arff") > 0 || args[i].indexOf(".csv") > 0)
        		outfile = args[i];
        	if (args[i].equals("de"))
        		de = true;
        } // for
		
        long start = System.currentTimeMillis(); // to compute running time
		// Read input file
		BufferedReader reader = new BufferedReader(new FileReader(args[0]));
		Instances data = new Instances(reader);
		Instances data1 = null; // data after density estimation 
		reader.close();
		
		int n = data.numAttributes();
		data.setClassIndex(n-1); // select last attribute as class
		int count = data.numInstances();
		int m0=0, m1=0, m=0;
		
		// Compute the number of distinct values
		// for each non-class attribute
		for(int i = 0; i < n-1; i++)
			m0 += data.numDistinctValues(i);	
		// replace missing values with mean
		ReplaceMissingValues filter3 = new ReplaceMissingValues();
		filter3.setInputFormat(data);
		data = Filter.useFilter(data, filter3);
        
		for(int i = 0; i < n-1; i++)
			m1 += data.numDistinctValues(i);			
		
		String sparse;
		// Data counts as sparse when its first instance stores fewer than n values. Sparse data
		// skips density estimation even if "de" is given.
		if (data.instance(0).numValues() == n) { // non-sparse data
			sparse = " (non-sparse)";
			if (de) { // density-estimation is selected
		        MathExpression filter1 = new MathExpression();
		        // Scott's rule gives a bin width of 3.49*SD*COUNT^(-1/3), and A is mapped to its
		        // bin number. With MIN 0, MAX 10 and 5 bins, A=3 becomes ceil(1.5)=2 and A=MIN
		        // becomes 1. Where SD is 0, A is left unchanged.
		        filter1.setExpression("ifelse(SD>0,ifelse(A>MIN,ceil((A-MIN)*rint((MAX-MIN)*pow(COUNT,1/3)/(3.49*SD))/(MAX-MIN)),1),A)");
		        filter1.setInputFormat(data);			
				data1 = Filter.useFilter(data, filter1);
		        for(int i = 0; i < n-1; i++)
		        	m += data1.numDistinctValues(i);	
			} else
				m = m1; // number of distinct values	
		}else { // sparse data
			 sparse = " (sparse)";
			 de = false; // density estimation is skipped
			 m = m1; // number of distinct values
		}
		
		// Print summary of the input file		
		String relation = data.relationName();
		System.out.println("Attributes: " + n);
		System.out.println("Ignored attribute: "+data.classAttribute().name());
		System.out.println("Instances: "+count+sparse);
		System.out.println("Attribute-values in original data: "+m0); 
		// Replacing missing values with the mean adds a distinct value, so this difference counts
		// attributes that had missing values.
		System.out.println("Numeric attributes with missing values (replaced with mean): "+(m1-m0));
		if (de) { // density-estimation is selected
			System.out.println("Attribute-values after density estimation: "+m); 
		}
		double LD = count * log_choose(m,n-1); // minimum encoding length of data
		System.out.format("Minimum encoding length of data: %.2f\n", LD); 
		System.out.println("---------------------------------------------------------------");
		
		// Convert all attributes to nominal
		NumericToNominal filter = new NumericToNominal();
		filter.setAttributeIndices("first-last");
		if (de) { // density-estimation is selected
			filter.setInputFormat(data1);
			data1 = Filter.useFilter(data1, filter);		
		} else { // density-estimation is NOT selected:
			filter.setInputFormat(data);
			data1 = Filter.useFilter(data, filter);
		}
        
		BitSet[] AVMatrix = new BitSet[m]; 
		for(int i=0; i<m; i++)
			AVMatrix[i] = new BitSet(m);
		
		BitSet AVVector = new BitSet(m); 
		int[] InstCount = new int[m];
		int k; // index of a BitSet
		Instance x; 
		// Each attribute-value pair that occurs gets one bit: the attribute's offset k plus the
		// value's column among the attribute's values that occur, whatever labels are declared.
		// With 3, 4 and 2 such values, the first attribute uses bits 0–2, the second 3–6 and the
		// third 7–8, as the MDL loop below reads them, so all bits stay below m.
		int[][] bit = new int[n-1][];
		k = 0; // move index k along the BitSet
		for (int j = 0; j < n-1; j++) {
			int[] vc = data1.attributeStats(j).nominalCounts; // instances per declared value
			bit[j] = new int[vc.length];
			for (int v = 0; v < vc.length; v++)
				if (vc[v] > 0)
					bit[j][v] = k++;
		} // for j
		     
		// Loop through the instances
		for(int i=0; i < count; i++) {
			x = data1.instance(i); // i-th instance
			AVVector.clear();
            
			// set the bit for each attribute-value pair
			for (int j = 0; j < n-1; j++) { // j-th attribute
				AVVector.set(bit[j][(int) x.value(j)]);
			} 
            
			// Update AVMatrix and InstCount for each attribute-value pair
			for (k = 0; k < m; k++) { 
				if (AVVector.get(k)) { 
					InstCount[k]++;
					// Row k collects every pair that occurs together with pair k in any instance,
					// and InstCount[k] counts the instances holding pair k.
					AVMatrix[k].or(AVVector);
				} // if
			} // for
		} // for i	
            
	    double[] MDLarray = new double[n-1];
        double MDL, numMDL; // MDL values
        int split; // split point in numeric attributes
        BitSet AVVector1, AVVector2; // BitSets needed by numeric attributes
        AVVector1 = new BitSet(m);
	    AVVector2 = new BitSet(m);
        k = 0; //move index k along the BitSet
	    // compute MDL value for each attribute
        for (int i = 0; i < n-1; i++) {
       		MDL = 0.0; 
       		split = 0;
       		int cl = data1.numDistinctValues(i); // number of columns for i-th attribute
       		if (data.attribute(i).isNumeric()) { // for numeric attributes
       			numMDL = Double.MAX_VALUE;
       			// Each split puts value columns 0..sp on one side and the rest on the other, and
       			// the cheapest two-part cost is kept. With a single column the loop never runs and
       			// the cost stays Double.MAX_VALUE.
       			for(int sp = 0; sp < cl-1; sp++) {
       				AVVector1.clear();
       				AVVector2.clear();
       				int cn1 = 0, cn2 = 0;
       				for(int j = 0; j < cl; j++)
       					if (j <= sp) { 
       						AVVector1.or(AVMatrix[k+j]); 
       						cn1+=InstCount[k+j]; 
       					}else { 
       						AVVector2.or(AVMatrix[k+j]); 
       						cn2+=InstCount[k+j]; 
       					}
       				MDL = MDL(m, AVVector1.cardinality(), 2, cn1, n-1) + MDL(m, AVVector2.cardinality(), 2, cn2, n-1);
       				if (MDL < numMDL) {
       					numMDL = MDL;
       					split = sp;
       				}
       			} // for sp
       			MDL = numMDL; // best split
       		}
       		else { // for categorical attributes
       			MDL = 0.0;
       			for(int j = 0; j < cl; j++) {
       				MDL += MDL(m, AVMatrix[k+j].cardinality(), cl, InstCount[k+j], n-1);
       			}
       		} // else
       		MDLarray[i] = MDL;
       		// This must advance by the same column count as the offset in the instance loop, or
       		// rows of AVMatrix are read for the wrong attribute.
       		k += cl; // move index k along the BitSet
        } // for i
        
		Reorder r = new Reorder();
		int[] ranks = new int[n];
		for (int i = 0; i < n; i++) 
			ranks[i] = i;
		// Only the first n-1 entries are sorted, so the class stays at position n-1. MDLarray is
		// swapped in step, so its entries match the reordered attributes printed below.
		sort(MDLarray, ranks, n-1); // Ascending order 
		
		// If 0<n1<n-1 then the top n1 attributes are selected, else all are kept
		if (n1 > 0 && n1 < n-1) { 
			int[] ranks1 = new int[n1+1]; // +1 for class-attribute
			for (int i = 0; i < n1; i++)
				ranks1[i] = ranks[i];
			ranks1[n1] = n-1;
			r.setAttributeIndicesArray(ranks1);
		} else
			r.setAttributeIndicesArray(ranks);
			
		// The reorder is applied to the data before discretization, so the output keeps the values
		// it had after missing-value replacement.
		r.setInputFormat(data); 
		data = Filter.useFilter(data, r);	
		data.compactify();
        
	    n = data.numAttributes();
	    // Print attributes and their corresponding MDL values
	    System.out.println("Top "+(n-1)+" attributes ranked by MDL:");
		for (int i = 0; i < n-1; i++)
			System.out.format("%.2f %s\n", MDLarray[i], data.attribute(i));

		// write output file (ARFF or CSV)
		if (outfile.length() > 0) { 
			data.setRelationName(relation+".MDLranker");
	        FileWriter save = new FileWriter(outfile);
             
	        if (outfile.indexOf(".arff") > 0) // ARFF file
	        	save.write(data.toString());	
             
           	else { // CSV file            	
           		// Non-sparse form makes each instance print one value per column in the CSV rows.
           		SparseToNonSparse sp = new SparseToNonSparse(); // convert sparse to NON-sparse
           		sp.setInputFormat(data);
           		data = Filter.useFilter(data, sp);
           		data.compactify();
           		for(int i=0; i<n-1; i++)
           			save.write(data.attribute(i).name()+",");
           		save.write(data.attribute(n-1).name()+"\n"); //last attribute
           		for(int i=0; i<count; i++)
           			save.write(data.instance(i) + "\n");
           	}
           	save.close();
		} // if
        
		System.out.println("---------------------------------------");
		if (outfile.length() > 0)
        		System.out.println("Output written to "+outfile);
		long end = System.currentTimeMillis(); // end of measuring running time
		System.out.println("Time(ms): "+(end-start));
	} // main
	
    private static double MDL(int m, int k, int cl, int cn, int n) {
    	return log_choose(m,k) + Math.log(cl)/Math.log(2) + cn*log_choose(k,n);
    } // MDL
    
    // Logarithm (base 2) of n choose k
    private static double log_choose(int n, int k) {
    	double log_choose = 0.0;
    	// C(n,k) equals C(n,n-k), so the shorter product is used. For log_choose(4,2) the sum is
    	// log(3/1)+log(4/2)=log 6, which is about 2.585 bits.
    	if (k > n/2)
    		k = n-k;
    	for(int i=1; i<=k; i++)
    		log_choose += Math.log(n-k+i)-Math.log(i);
    	return log_choose/Math.log(2);
    } // log_choose
    
    private static void sort(double[] a, int[] index, int n) {
	    for(int out=0; out<n; out++) {
	        int min = out;
	    	for(int in=out+1; in<n; in++) 
	    		if (a[in] < a[min]) 
	    			min = in;
	    	double x = a[out];
	    	int z = index[out];
	    	a[out] = a[min];
	    	index[out] = index[min];
	    	a[min] = x;
	    	index[min] = z;
	    } // outer
	} // sort

} // MDLranker
