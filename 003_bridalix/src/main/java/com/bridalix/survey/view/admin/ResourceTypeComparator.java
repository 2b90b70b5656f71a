/*
 * Sorts ResourcePermissions by casting both arguments and comparing only their resource type.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ResourcePermissions;

import java.util.Comparator;

/** Orders resource permissions by ascending resource type. */

final class ResourceTypeComparator implements Comparator
   {
   public int compare(Object o1, Object o2)
      {
      int res = 0;
      int a = ((ResourcePermissions)o1).getResourceType();
      int b = ((ResourcePermissions)o2).getResourceType();

      // Types 3 and 2 give 1, equal types give 0 and a smaller first type gives -1.
      if (a >= b)
         {
         res = a != b ? 1 : 0;
         }

      else
         {
         res = -1;
         }

      return res;
      }
   }
