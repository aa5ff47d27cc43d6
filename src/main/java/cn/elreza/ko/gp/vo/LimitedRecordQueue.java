/*
 * Keeps the latest records, six by default, dropping the oldest when full, and answers membership
 * by calling equals on each stored item.
 */
package cn.elreza.ko.gp.vo;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * 保存有限个数的记录，超出时丢弃最早的记录。
 *
 */
public class LimitedRecordQueue<T> {

    private Queue<T> recordStack = new ArrayDeque<T>();
    private int size = 6;


    public LimitedRecordQueue(){

    }

    /**
     * With six held, pushing a seventh first polls the oldest, so six remain.
     */
    public boolean push(T t){
        while(recordStack.size() >= size){
            recordStack.poll();
        }
        return recordStack.add(t);
    }

    /**
     * A null probe or null stored items never match. The stored item's equals decides, so its own
     * matching rules apply.
     */
    public boolean contains(Object t){
        boolean found = false;
        if(null != t){
            Iterator<T> iterator = recordStack.iterator();
            while(iterator.hasNext()){
                T temp = iterator.next();
                if(temp != null && temp.equals(t)){
                    found = true;
                    break;
                }
            }
        }

        return found;
    }


}
