/*
 * ItemDescriptor records, loaded one at a time by id or as a list by int type; delete needs both
 * the id and the type.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.ItemDescriptor;
import java.util.ArrayList;

/**
 * The store operations that HeaderFooterDB implements.
 */
public interface RecordStore {
	void create(ItemDescriptor item);
	ItemDescriptor load(long id);
	ArrayList loadList(int type);
	void delete(long id, int type);
	void update(ItemDescriptor item);
}
