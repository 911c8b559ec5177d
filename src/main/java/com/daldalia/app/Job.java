/*
 * Plain holder for one job's id, customer contact details, notes and photos.
 */
package com.daldalia.app;

final class Job {
  long id;
  String number, customer, address, email, phone, jobNotes, photos;
}
