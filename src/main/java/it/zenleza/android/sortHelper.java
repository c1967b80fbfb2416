/*
 * Sorts a list in place, either directly through Collections.sort or by a parallel set of weights.
 * The weighted forms run an exchange sort that swaps each weight together with its item, so the
 * pairs stay matched and the caller's weights end up sorted too. This sort is not stable.
 */
package it.zenleza.android;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class sortHelper {
	
	private static <R> void swapListItem(List<R> source, int index1, int index2)
	{
		R item = source.get(index1);
		source.set(index1, source.get(index2));
		source.set(index2, item);
	}
	
	private static <R> void swapArrayItem(R[] source, int index1, int index2)
	{
		R item = source[index1];
		source[index1] = source[index2];
		source[index2] = item;
	}	
			
	public static <T extends Comparable> void sort(List<T> items)
	{
	    Collections.sort(items);
	}
		
	/**
	 * Sizes must match, or ArrayIndexOutOfBoundsException is thrown. Equal weights can change
	 * order: weights [2, 2, 1] with items [a, b, c] end as [1, 2, 2] with [c, b, a].
	 */
	@SuppressWarnings("rawtypes")
	public static <T, K extends Comparable> void sort(List<T> items, K[] weights)
	{
		if(weights.length != items.size()) throw new ArrayIndexOutOfBoundsException();
		
		for(int i = 0;i < weights.length - 1; i++)
		{
			for(int j = i + 1;j < weights.length; j++)
				if(weights[j].compareTo(weights[i]) < 0)
				{
					swapArrayItem(weights, j, i);
					swapListItem(items, j, i);
				}
		}	
	}
	
	@SuppressWarnings("rawtypes")
	public static <T, K extends Comparable> void sort(List<T> items, List<K> weights)
	{
		if(weights.size() != items.size()) throw new ArrayIndexOutOfBoundsException();
		
		for(int i = 0;i < weights.size() - 1; i++)
		{
			for(int j = i + 1;j < weights.size(); j++)
				if(weights.get(j).compareTo(weights.get(i)) < 0)
				{
					swapListItem(weights, j, i);
					swapListItem(items, j, i);
				}
		}	
	}
	
	public static <T> void sort(List<T> items, Comparator<? super T> cmp)
	{
		Collections.sort(items, cmp);
	}

	/**
	 * Same exchange sort, with the comparator deciding order; only a negative compare result
	 * causes a swap.
	 */
	public static <T, K> void sort(List<T> items, K[] weights, Comparator<? super K> cmp)
	{
		for(int i = 0;i < weights.length - 1; i++)
		{
			for(int j = i + 1;j < weights.length; j++)
				if(cmp.compare(weights[j], weights[i]) < 0)
				{
					swapArrayItem(weights, j, i);
					swapListItem(items, j, i);
				}
		}	
	}

}
